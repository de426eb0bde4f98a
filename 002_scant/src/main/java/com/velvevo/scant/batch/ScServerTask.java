package com.velvevo.scant.batch;

import eu.scenari.commons.log.ILogMsg;
import eu.scenari.commons.log.LogMgr;
import eu.scenari.commons.stream.StreamUtils;
import eu.scenari.xml.parser.PoolXmlReader;
import eu.scenari.xml.xalan.stree.DocumentImpl;
import eu.scenari.xml.xalan.stree.StreeDOMBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.util.Base64Converter;
import org.apache.tools.ant.util.DOMElementWriter;
import org.apache.tools.ant.util.JAXPUtils;
import org.apache.tools.ant.util.XMLFragment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Cette tâche connecte au serveur scenari et execute les commandes
 * On met en attente le Ant client
 * Les commandes scenari sont envoyees au SC selon un Xml descriptor contenu dans le fragment
 * Les results sont ensuite copies dans les proprietes
 *
 */
public class ScServerTask extends XMLFragment {

  protected static final boolean DEBUG = true;
  
  public static int sPingServerInterval = 3000;
  
  protected URL fUrl = null;
  
  protected String fUser = null;
  
  protected String fPassword = null;
  
  protected String fScTasks = null;
  
  protected File fLocalAutoLaunch = null;
  
  protected boolean fKillAtEnd = true;

  protected boolean fHaltOnError = true;

  protected boolean fVerbose = false;

  /**
   * Fait le lien entre la propriété result et le resultat de la tache
   */
  protected String fResultProperty;

  /**
   * Fait le lien entre la propriété failMessage et le resultat de l'erreur
   */
  protected String fFailProperty = null;

  /**
   * Copied from the static default when the object is built; changing sPingServerInterval later
   * affects only tasks created afterwards.
   */
  protected int fPingServerInterval = sPingServerInterval;

  public boolean isKillAtEnd() {
    return fKillAtEnd;
  }

  public void setKillAtEnd(boolean pKillAtEnd) {
    fKillAtEnd = pKillAtEnd;
  }

  public File getLocalAutoLaunch() {
    return fLocalAutoLaunch;
  }

  public void setLocalAutoLaunch(File pLocalAutoLaunch) {
    fLocalAutoLaunch = pLocalAutoLaunch;
  }

  public String getPassword() {
    return fPassword;
  }

  public void setPassword(String pPassword) {
    fPassword = pPassword;
  }

  public String getScTasks() {
    return fScTasks;
  }

  public void setScTasks(String pScTasks) {
    fScTasks = pScTasks;
  }

  /**
   * Url to the scenari server
   */
  public URL getUrl() {
    return fUrl;
  }

  /**
   * Url to the scenari server
   */
  public void setUrl(URL pUrl) {
    fUrl = pUrl;
  }

  /**
   * User allowed to connect to the Scenari Server
   */
  public String getUser() {
    return fUser;
  }

  /**
   * User allowed to connect to the Scenari Server
   */
  public void setUser(String pUser) {
    fUser = pUser;
  }

  /**
   * Delay in milliseconds between two status requests to the server
   */
  public int getPingServerInterval() {
    return fPingServerInterval;
  }

  /**
   * Delay in milliseconds between two status requests to the server; ignored if not positive
   */
  public void setPingServerInterval(int pPingServerInterval) {
    if (pPingServerInterval > 0)
      fPingServerInterval = pPingServerInterval;
  }

  /**
   * Fait le lien avec la ant property qui reçoit le résultat de la tache
   */
  public String getResultProperty() {
    return fResultProperty;
  }

  /**
   * Fait le lien avec la ant property qui reçoit le résultat de la tache
   */
  public void setResultProperty(String pResultProperty) {
    fResultProperty = pResultProperty;
  }

  /**
   * Fait le lien avec la ant property qui reçoit le résultat de l'erreur si la tache echoue
   */
  public String getFailProperty() {
    return fFailProperty;
  }

  /**
   * Fait le lien avec la ant property qui reçoit le résultat de l'erreur si la tache echoue
   *
   */
  public void setFailProperty(String pFailProperty) {
    fFailProperty = pFailProperty;
  }

  public boolean isHaltOnError() {
    return fHaltOnError;
  }

  public void setHaltOnError(boolean pHaltOnError) {
    fHaltOnError = pHaltOnError;
  }

  public boolean isVerbose() {
    return fVerbose;
  }

  public void setVerbose(boolean pVerbose) {
    fVerbose = pVerbose;
  }

  /**
   * Execute les taches scenari sur le serveur
   * @see org.apache.tools.ant.Task#execute()
   */
  public void execute() {
    if (fUrl == null && fLocalAutoLaunch == null)
      throw new BuildException("url or localAutoLaunch attribute is required", getLocation());
    // A user without a password is rejected; a password without a user is accepted but never sent.
    if (fUser != null && fPassword == null)
      throw new BuildException("password attribute is required if user is set",
          getLocation());
    Node vScTask = null;

    // Check whether ScenariTask is to be executed based on scTasks attribute
    // or on fragment
    if ((fScTasks == null) || (fScTasks.length() <= 0)) {
      // Get the scTasks using the XMLFragment.
      vScTask = getFragment().getFirstChild();

    } else {
      // We have some scTasks attribute given
      // Try to parse scTasks string
      DocumentImpl vDoc = new DocumentImpl();
      // A reader taken from the pool must go back to it, so the finally below frees it even when
      // parsing fails.
      XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true);
      try {
        StreeDOMBuilder vDomBuilder = new StreeDOMBuilder(vDoc);
        vReader.setContentHandler(vDomBuilder);
        vReader.setProperty("http://xml.org/sax/properties/lexical-handler", vDomBuilder);
        vReader.parse(new InputSource(new StringReader(fScTasks)));
        // Get the root node
        vScTask = vDoc.getFirstChild();
      } catch (Exception e) {
        // A parse failure is only logged; vScTask stays null and the check below turns it into a
        // BuildException.
        LogMgr.publishException(e, "Parsing xml failed : " + fScTasks, ILogMsg.LogType.Warning);
      } finally {
        PoolXmlReader.singleton().freeXmlReader(vReader);
      }
    }
    // Reached both with an empty fragment and with an unparsable scTasks string.
    if (vScTask == null)
      throw new BuildException("No Scenari tasks declared", getLocation());

    try {
      log(" [scserver] Starting", Project.MSG_INFO);
      // --- HTTP AUTH ---
      String vEncodedAuth = null;
      if (fUser != null) {
        String vAuth = fUser + ":" + fPassword;
        // getBytes() uses the platform default charset, so non-ASCII credentials depend on the JVM
        // settings.
        vEncodedAuth = "Basic " + new Base64Converter().encode(vAuth.getBytes());
      }
      HttpURLConnection vConn = (HttpURLConnection) fUrl.openConnection();
      vConn.setDoInput(true);
      vConn.setDoOutput(true);
      vConn.setUseCaches(false);
      vConn.setRequestMethod("PUT");

      if (vEncodedAuth != null)
        vConn.setRequestProperty("Authorization", vEncodedAuth);

      vConn.setRequestProperty("Content-Type", "text/xml");

      // true makes the writer emit an XML declaration ahead of the element.
      DOMElementWriter vDomWriter = new DOMElementWriter(true);
      // The whole body is buffered so its size is known before the connection stream is opened.
      ByteArrayOutputStream vBuf = new ByteArrayOutputStream(4096);
      // The cast needs the first child of the fragment or parsed text to be an element; a leading
      // text or comment node gives a ClassCastException, which the generic catch below reports.
      vDomWriter.write((Element) vScTask, vBuf);
      vConn.setRequestProperty("Lenght", Integer.toString(vBuf.size()));
      OutputStream vOut = vConn.getOutputStream();
      vBuf.writeTo(vOut);
      vOut.close();

      // Gives a Document on 200 and a String task id on 202, and throws on any other code.
      Object vResult = xReadResponse(vConn);

      // Loops while the server answers 202 with a pending task id; a 200 answer yields a Document
      // and ends the loop. Each poll sleeps fPingServerInterval first, and the number of polls has
      // no upper bound.
      while (vResult instanceof String) {
        Thread.sleep(fPingServerInterval);
        String vId = (String) vResult;
        // Ask the server for the status of the pending task using POST

        vConn = (HttpURLConnection) fUrl.openConnection();
        vConn.setDoInput(true);
        vConn.setDoOutput(true);
        vConn.setUseCaches(false);
        vConn.setRequestMethod("POST");

        if (vEncodedAuth != null)
          vConn.setRequestProperty("Authorization", vEncodedAuth);

        vConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        // The body is the fixed form prefix followed by the id, so its length is the prefix length
        // plus the id length. Each char is cut to its low byte, so only ASCII ids come through
        // unchanged.
        byte[] vCt = new byte[sPostContentGetStatus.length + vId.length()];
        System.arraycopy(sPostContentGetStatus, 0, vCt, 0, sPostContentGetStatus.length);
        for (int i = 0; i < vId.length(); i++)
          vCt[i + sPostContentGetStatus.length] = (byte) vId.charAt(i);

        vConn.setRequestProperty("Lenght", Integer.toString(vCt.length));
        vOut = vConn.getOutputStream();
        vOut.write(vCt);
        vOut.close();

        vResult = xReadResponse(vConn);
      }
      // Ici le traitement du document result
      Document vResultDoc = (Document) vResult;
      String vId = vResultDoc.getDocumentElement().getAttribute("taskId");
      // Once the final document has arrived, the task is closed on the server with the same
      // credentials; getAttribute gives "" when the document has no taskId.
      if (vId != null && vId.length() > 0) {
        vConn = (HttpURLConnection) fUrl.openConnection();
        vConn.setDoInput(true);
        vConn.setDoOutput(true);
        vConn.setUseCaches(false);
        vConn.setRequestMethod("POST");

        if (vEncodedAuth != null)
          vConn.setRequestProperty("Authorization", vEncodedAuth);

        vConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        byte[] vCt = new byte[sPostContentClose.length + vId.length()];
        System.arraycopy(sPostContentClose, 0, vCt, 0, sPostContentClose.length);
        for (int i = 0; i < vId.length(); i++)
          vCt[i + sPostContentClose.length] = (byte) vId.charAt(i);

        vConn.setRequestProperty("Lenght", Integer.toString(vCt.length));
        vOut = vConn.getOutputStream();
        vOut.write(vCt);
        vOut.close();
        // Asking for the response code makes the close request actually go out; the code itself is
        // not checked, and the connection is released.
        vConn.getResponseCode();
        vConn.disconnect();
      }
      boolean vIsFailed;
      String vStatus = vResultDoc.getDocumentElement().getAttribute("status");
      // Any status other than "Failed" counts as success.
      vIsFailed = (vStatus == null) || (vStatus.equals("Failed"));

      // Only direct children named var are copied to Ant properties, keyed by their key attribute;
      // nested elements are not visited.
      for (Node vChild = vResultDoc.getDocumentElement().getFirstChild(); vChild != null;  vChild = vChild.getNextSibling()) {
        if (vChild.getNodeType() == Node.ELEMENT_NODE && vChild.getNodeName().equals("var")) {
          String vName = ((Element) vChild).getAttribute("key");
          String vValue = ((Element) vChild).getTextContent();
          getProject().setProperty(vName, vValue);
        }
      }
      
      StringWriter vW = new StringWriter();
      // The result is rendered without a declaration, indented with one space per level.
      new DOMElementWriter(false).write(vResultDoc.getDocumentElement(), vW, 0, " ");
      String vRes = vW.toString();
      if (vIsFailed) {
        log(vRes, Project.MSG_ERR);
        if (fFailProperty != null)
          getProject().setProperty(fFailProperty, vRes);
        if (fHaltOnError) {
          // This exception is caught by the BuildException handler below, which sets failProperty
          // again to e.toString(), replacing the rendered document stored just above.
          throw new BuildException(vRes);
        }
      } else {
        if (fResultProperty != null)
          getProject().setProperty(fResultProperty, vRes);
        log(vRes, Project.MSG_INFO); 
      }

    } catch (BuildException e) {
      e.printStackTrace();
      if (fFailProperty != null)
        getProject().setProperty(fFailProperty, e.toString());
      if (fHaltOnError) {
        throw e;
      } else
        log(" [scserver] failed:\n" + e, Project.MSG_ERR);
    } catch (Exception e) {
      e.printStackTrace();
      if (fFailProperty != null)
        getProject().setProperty(fFailProperty, e.toString());
      if (fHaltOnError) {
        // Any other failure, including I/O and XML parse errors, is wrapped so that haltOnError
        // behaves the same for it.
        throw new BuildException(e);
      } else
        log(" [scserver] failed:\n" + e, Project.MSG_ERR);
    }
  }

  protected static byte[] sPostContentGetStatus = {99, 100, 97, 99, 116, 105, 111, 110, 61, 71, 101, 116, 83, 116, 97, 116, 117, 115, 38, 116, 97, 115, 107, 73, 100, 61};

  protected static byte[] sPostContentClose = {99, 100, 97, 99, 116, 105, 111, 110, 61, 67, 108, 111, 115, 101, 38, 116, 97, 115, 107, 73, 100, 61};

  protected Object xReadResponse(HttpURLConnection pConn) throws Exception {
    Object vResult = null;
    int vRespCode = pConn.getResponseCode();
    if (vRespCode == HttpURLConnection.HTTP_OK) {
      // Ici le traitement du document result
      InputStream vIn = pConn.getInputStream();
      try {
        DocumentBuilder vBuilder = JAXPUtils.getDocumentBuilder();
        // Never resolve external entities from the server response
        vBuilder.setEntityResolver((pPublicId, pSystemId) -> new InputSource(new StringReader("")));
        vResult = vBuilder.parse(vIn);
      } finally {
        // Released even when the body is not well-formed XML.
        pConn.disconnect();
      }
    } else if (vRespCode == HttpURLConnection.HTTP_ACCEPTED) {
      // Wait for the response
      vResult = StreamUtils.buildString(new InputStreamReader(pConn.getInputStream(), StandardCharsets.UTF_8));
      if (isVerbose())
        log(" [scserver] pending... Id=" + vResult, Project.MSG_INFO);
      pConn.disconnect();
    } else {
      // The connection is released before the exception leaves the method.
      pConn.disconnect();
      switch (vRespCode) {
        case HttpURLConnection.HTTP_UNAUTHORIZED:
        case HttpURLConnection.HTTP_FORBIDDEN:
          throw new BuildException("Acces to Scenari Server forbidden. \nPlease authentify again...");
        default:
          throw new BuildException("Scenari Server response unknown (" + vRespCode + ").");
      }
    }
    return vResult;
  }

}
