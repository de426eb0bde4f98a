package com.velvevo.scant;

import eu.scenari.commons.syntax.json.IJsonHandler;
import eu.scenari.commons.syntax.json.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Collection;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.resources.FileResource;
import org.apache.tools.ant.types.resources.PropertyResource;
import org.jetbrains.annotations.NotNull;

public class JsonProperty extends Task {
  protected Resource fSrc;
  protected String fPrefix = "";

  public static final String buildString(Reader pReader) throws IOException {
    try {
      final StringBuilder vBuf = new StringBuilder();
      final char[] vChars = new char[8096];
      int vNbRead = 0;
      // read returns -1 only at end of stream; a zero-length read just loops again.
      while (vNbRead >= 0) {
        vNbRead = pReader.read(vChars);
        if (vNbRead > 0) {
          vBuf.append(vChars, 0, vNbRead);
        }
      }
      return vBuf.toString();
    } finally {
      pReader.close();
    }
  }

  public static Appendable join(Collection pColl, Appendable pBuf, String pSeparator, String pIfNull) {
    try {
      if (pColl == null) {
        return pBuf;
      }
      boolean vFirst = true;
      for (Object vObject : pColl) {
        if (vFirst) {
          vFirst = false;
        } else {
          pBuf.append(pSeparator);
        }
        pBuf.append(vObject == null ? pIfNull : vObject.toString());
      }
      return pBuf;
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Set the source file.
   *
   * @param pSrc the source file.
   */
  public void setFile(final File pSrc) {
    setSrcResource(new FileResource(pSrc));
  }

  /**
   * Set the source resource.
   *
   * @param pSrc the source resource.
   */
  public void setSrcResource(final Resource pSrc) {
    // Directories are rejected when the attribute is set, not when the task runs.
    if (pSrc.isDirectory()) {
      throw new BuildException("The source can't be a directory.");
    }
    fSrc = pSrc;
  }

  public void setJsonProp(final String pJsonProp) {
    fSrc = new PropertyResource(getProject(), pJsonProp);
  }

  /**
   * The prefix for setting the Properties.
   *
   * @param pPrefix The prefix for setting the Properties.
   */
  public void setPrefix(final String pPrefix) {
    fPrefix = pPrefix;
  }

  /**
   * Set the properties of this Project. If a build exception occurs, it is thrown.
   *
   * @exception BuildException on error.
   */
  @Override
  public void execute() throws BuildException {
    Resource vSrc = fSrc;
    if (vSrc == null) {
      throw new BuildException("JsonProperty task requires a source resource");
    }

    try {
      log("Loading " + vSrc, Project.MSG_VERBOSE);
      if (vSrc.isExists()) {
        String vContent;
        // A property resource is read from its value directly; any other resource is decoded as
        // UTF-8.
        if (vSrc instanceof PropertyResource) {
          vContent = ((PropertyResource) vSrc).getValue();
        } else {
          vContent = buildString(new InputStreamReader(vSrc.getInputStream(), "UTF-8"));
        }
        final ArrayDeque<Object> vKey = new ArrayDeque<Object>();
        // Initialisation avec le préfix si renseigné
        if (fPrefix != null) {
          // Only one trailing dot is stripped, so "cfg." and "cfg" both yield keys like "cfg.a".
          // An empty prefix adds nothing, and keys then start at the root.
          if (fPrefix.endsWith(".")) fPrefix = fPrefix.substring(0, fPrefix.length() - 1);
          if (!fPrefix.isEmpty()) vKey.add(fPrefix);
        }
        new JsonReader(new IJsonHandler() {
          // Démarrage d'un objet
          @Override
          public void startObject() {
            startValue();
          }

          // Démarrage d'un tableau
          @Override
          public void startArray() {
            startValue();
            // Starting at -1 lets startValue raise it to 0 before the first element, so keys read
            // like "prefix.list.0.name".
            vKey.addLast(-1); // Index du premier objet d'un tableau
          }

          // Fin d'un objet
          @Override
          public void endObject() {
            endValue();
          }

          // Fin d'un tableau
          @Override
          public void endArray() {
            // The array index is popped before endValue so that the key naming the array, not the
            // index, is what gets removed.
            vKey.pollLast(); // Suppression de l'index du tableau
            endValue();
          }

          // Avant chaque valeur : incrémentation de l'index si on est dans un tableau
          protected void startValue() {
            // Before each value, an Integer on top of the stack means the value is an array
            // element, so the index moves one step: the -1 pushed by startArray becomes 0 for the
            // first element, then 1, 2 and so on.
            final Object vLast = vKey.peekLast();
            if (vLast instanceof Integer) {
              vKey.pollLast(); // Pour renseigner la valeur suivante
              vKey.addLast(((Integer) vLast) + 1); // d'un tableau, il suffit d'incrémenter l'index
            }
          }

          // Après chaque valeur : suppression de la clef courante
          protected void endValue() {
            // A String on top of the stack is the key of the value just finished; it is popped so
            // the next key of the same object replaces it, while an array index stays for the next
            // element.
            final Object vLast = vKey.peekLast();
            if (vLast instanceof String) {
              vKey.pollLast(); // C'était une clef pour une valeur de tableau/object
            }
          }

          // Traitement de toutes les valeurs terminales ici transformées en String/Number/Null/Boolean
          protected void set(final String pValue) {
            startValue();
            // The property name is the stack joined with dots. setNewProperty never overwrites a
            // property that already exists, so values set earlier in the build take precedence.
            getProject().setNewProperty(join(vKey, new StringBuilder(), ".", "").toString(), pValue);
            endValue();
          }

          // Réception d'une clef, inclusion de la clef dans le path stocké dans la pile des propriétés
          @Override
          public void setKey(@NotNull final CharSequence pKey) {
            vKey.addLast(pKey.toString());
          }

          @Override
          public void setBoolean(final boolean pValue) {
            set(Boolean.toString(pValue));
          }

          @Override
          public void setString(@NotNull final CharSequence pValue) {
            set(pValue.toString());
          }

          @Override
          public void setNumber(final double pValue) {
            // Whole numbers are written without a fraction, so 3.0 gives "3" while 2.5 stays
            // "2.5"; values beyond the long range fail the equality test and keep the Double form.
            final long vLongVal = (long) pValue;
            if (vLongVal == pValue) set(Long.valueOf(vLongVal).toString());
            else set(Double.valueOf(pValue).toString());
          }

          @Override
          public void setNull() {
            set("");
          }
        }).parseValue(vContent);
      } else {
        // A missing source is only logged, and the build goes on without setting any property.
        log("Unable to find property resource: " + vSrc, Project.MSG_VERBOSE);
      }
      return;
    } catch (final IOException ioe) {
      throw new BuildException("Failed to load " + vSrc, ioe);
    } catch (final Exception e) {
      throw new BuildException("Failed to parse " + vSrc, e);
    }
  }
}
