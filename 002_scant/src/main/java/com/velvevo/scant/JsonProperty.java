/*
 * Ant task that reads JSON from a file, a resource or the value of a property and sets one Ant
 * property for each primitive value, named by the path to that value. A deque of path parts holds
 * String keys and Integer array indices, and the handler callbacks push and pop parts as the
 * parser goes through the document. Each property name is made by join, which puts a dot between
 * the parts.
 */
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

/**
 * Set properties to be used in the build file. Accepts a json-file of the format :
 * <pre>
 * {
 *   &quot;prop1&quot;:&quot;value1&quot;,
 *   &quot;prop2&quot;:[{&quot;obj1Prop1&quot;:true},{&quot;obj2Prop1&quot;:false}],
 *   &quot;prop3&quot;:{&quot;subProp3&quot;:1.0}//...
 * }
 * ...
 * </pre>
 * to get :
 * <pre>
 * &lt;property name=&quot;prop1&quot; value=&quot;value1&quot;/&gt;
 * &lt;property name=&quot;prop2.0.obj1Prop1&quot; value=&quot;true&quot;/&gt;
 * &lt;property name=&quot;prop2.1.obj2Prop1&quot; value=&quot;false&quot;/&gt;
 * &lt;property name=&quot;prop3.subProp3&quot; value=&quot;1&quot;/&gt;
 * ...
 * </pre>
 */
public class JsonProperty extends Task {

  /** The resource to load */
  protected Resource fSrc;

  /** The prefix to be prepended to each property name */
  protected String fPrefix = "";

  /**
   * Reads the whole reader in chunks of 8096 chars until read returns -1 and closes the reader
   * even if reading fails.
   */
  public final static String buildString(Reader pReader) throws IOException {
    try {
      StringBuilder vBuf = new StringBuilder();
      char[] vChars = new char[8096];
      int vNbRead = 0;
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

  /**
   * A null collection leaves pBuf unchanged, and null elements are written as pIfNull. Any append
   * error is rethrown unchecked.
   */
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
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Source file to load.
   *
   * @param pSrc File
   */
  public void setFile(File pSrc) {
    setSrcResource(new FileResource(pSrc));
  }

  /**
   * Source resource to load, which can't be a directory.
   *
   * @param pSrc Resource
   */
  public void setSrcResource(Resource pSrc) {
    if (pSrc.isDirectory()) {
      throw new BuildException("The source can't be a directory.");
    }
    fSrc = pSrc;
  }

  public void setJsonProp(String pJsonProp) {
    // The JSON text is the value of the named project property, which execute reads directly.
    fSrc = new PropertyResource(getProject(), pJsonProp);
  }

  /**
   * Set a prefix for prepend to each primitive property.
   *
   * @param pPrefix String
   */
  public void setPrefix(String pPrefix) {
    fPrefix = pPrefix;
  }

  /**
   * Load the properties file.
   *
   * @throws BuildException on error
   */
  public void execute() throws BuildException {
    Resource vSrc = fSrc;
    if (vSrc == null) {
      throw new BuildException("JsonProperty task requires a source resource");
    }
    try {
      log("Loading " + vSrc, Project.MSG_VERBOSE);
      // A missing source is only logged at verbose level and sets no properties.
      if (vSrc.isExists()) {
        String vContent;
        if (vSrc instanceof PropertyResource) {
          vContent = ((PropertyResource) vSrc).getValue();
        } else {
          vContent = buildString(new InputStreamReader(vSrc.getInputStream(), "UTF-8"));
        }

        final ArrayDeque<Object> vKey = new ArrayDeque<>();
        if (fPrefix != null) {
          // The dot separator is added by join.
          if (fPrefix.endsWith(".")) {
            // Strips only one trailing dot, so "conf." becomes "conf"; an empty prefix adds no
            // path part.
            fPrefix = fPrefix.substring(0, fPrefix.length() - 1);
          }
          if (!fPrefix.isEmpty()) {
            vKey.add(fPrefix);
          }
        }

        new JsonReader(new IJsonHandler() {
          @Override public void startObject() {
            startValue();
          }
          @Override public void startArray() {
            startValue();
            // -1 marks an array before its first element; startValue raises it to 0 when the first
            // value begins.
            vKey.addLast(-1);
          }
          @Override public void setString(CharSequence pValue) {
            set(pValue.toString());
          }
          @Override public void setNumber(double pValue) {
            // Integral numbers drop the decimal part, so 1.0 becomes "1" while 1.5 stays "1.5".
            long vLongVal = (long)pValue;
            if(vLongVal == pValue) {
              set(Long.valueOf(vLongVal).toString());
            } else {
              set(Double.valueOf(pValue).toString());
            }
          }
          @Override public void setNull() {
            set("");
          }
          @Override public void setKey(CharSequence pKey) {
            vKey.addLast(pKey.toString());
          }
          @Override public void setBoolean(boolean pValue) {
            set(Boolean.toString(pValue));
          }
          @Override public void endObject() {
            endValue();
          }
          @Override public void endArray() {
            // Removes this array's index; endValue then removes the key that held the array.
            vKey.pollLast();
            endValue();
          }
          // Inside an array, moves to the next index before each element; under a key it does
          // nothing.
          protected void startValue() {
            Object vLast = vKey.peekLast();
            if (vLast instanceof Integer) {
              vKey.pollLast();
              vKey.addLast((Integer)vLast+1);
            }
          }
          // Pops only a String key, so an index stays on the deque for the next element. Trace of
          // {"p":[{"a":true}]}: the path goes to [p], then [p,-1], then [p,0], then [p,0,a], which
          // sets "p.0.a"="true", and is then popped back to [p,0], [p] and finally empty.
          protected void endValue() {
            Object vLast = vKey.peekLast();
            if(vLast instanceof String) {
              vKey.pollLast();
            }
          }
          protected void set(String pValue) {
            startValue();
            // setNewProperty does not overwrite a property that already exists, so an earlier
            // definition wins.
            getProject().setNewProperty(join(vKey, new StringBuilder(),".", "").toString(),pValue);
            endValue();
          }
        }).parseValue(vContent);

      } else {
        log("Unable to find property resource: " + vSrc, Project.MSG_VERBOSE);
      }
    } catch (IOException ioe) {
      throw new BuildException("Failed to load " + vSrc, ioe);
    }
    catch (Exception e) {
      throw new BuildException("Failed to parse " + vSrc, e);
    }
  }

}
