/*
 * Plain stand-in for the server that ScServerTask talks to, a whole host program that can't be had
 * here. It listens on the loopback address only, "runs" each task list as soon as it is put, and
 * keeps the result until the task is closed. Start it with:
 *   java -cp <stubs jar> com.velvevo.scant.stubs.ScServerStandIn <port> [user password]
 */
package com.velvevo.scant.stubs;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScServerStandIn {

  /** The result of each task not closed yet, by task id. */
  protected final Map<String, Document> fResults = new ConcurrentHashMap<>();

  protected final AtomicInteger fLastId = new AtomicInteger();

  public static void main(String[] pArgs) throws IOException {
    HttpServer vServer = start(Integer.parseInt(pArgs[0]), pArgs.length > 2 ? pArgs[1] : null, pArgs.length > 2 ? pArgs[2] : null);
    System.out.println("Listening on http://127.0.0.1:" + vServer.getAddress().getPort() + "/");
  }

  /**
   * Starts a server on the loopback address; port 0 takes a free one. With a user, requests need
   * his Basic credentials.
   */
  public static HttpServer start(int pPort, String pUser, String pPassword) throws IOException {
    HttpServer vServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
    HttpContext vContext = vServer.createContext("/", new ScServerStandIn()::handle);
    if (pUser != null) {
      vContext.setAuthenticator(new BasicAuthenticator("scserver") {
        @Override
        public boolean checkCredentials(String pName, String pPass) {
          return pUser.equals(pName) && pPassword.equals(pPass);
        }
      });
    }
    vServer.start();
    return vServer;
  }

  protected void handle(HttpExchange pExchange) throws IOException {
    try (pExchange) {
      String vBody = new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if (pExchange.getRequestMethod().equals("PUT")) {
        Document vTasks;
        try {
          vTasks = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(vBody)));
        } catch (SAXException e) {
          reply(pExchange, 400, "Malformed XML: " + e.getMessage());
          return;
        }
        String vId = String.valueOf(fLastId.incrementAndGet());
        fResults.put(vId, run(vId, vTasks.getDocumentElement()));
        reply(pExchange, 202, vId);
      } else if (pExchange.getRequestMethod().equals("POST")) {
        Map<String, String> vForm = new HashMap<>();
        for (String vField : vBody.split("&")) {
          String[] vPair = vField.split("=", 2);
          if (vPair.length == 2) {
            vForm.put(URLDecoder.decode(vPair[0], StandardCharsets.UTF_8), URLDecoder.decode(vPair[1], StandardCharsets.UTF_8));
          }
        }
        String vId = vForm.getOrDefault("taskId", "");
        Document vResult = fResults.get(vId);
        if (vResult == null) {
          reply(pExchange, 404, "Unknown task: " + vId);
        } else if ("GetStatus".equals(vForm.get("cdaction"))) {
          StringWriter vXml = new StringWriter();
          TransformerFactory.newInstance().newTransformer().transform(new DOMSource(vResult), new StreamResult(vXml));
          pExchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
          reply(pExchange, 200, vXml.toString());
        } else if ("Close".equals(vForm.get("cdaction"))) {
          fResults.remove(vId);
          reply(pExchange, 200, "");
        } else {
          reply(pExchange, 400, "Unknown cdaction: " + vForm.get("cdaction"));
        }
      } else {
        reply(pExchange, 405, "PUT or POST only");
      }
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * Each child element of the task list is run: a var goes into the result as it is, anything else
   * fails the task.
   */
  protected Document run(String pId, Element pTasks) throws Exception {
    Document vResult = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element vRoot = (Element) vResult.appendChild(vResult.createElement("result"));
    vRoot.setAttribute("taskId", pId);
    String vStatus = "Done";
    for (Node vTask = pTasks.getFirstChild(); vTask != null; vTask = vTask.getNextSibling()) {
      if (vTask.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      if (vTask.getNodeName().equals("var")) {
        Element vVar = (Element) vRoot.appendChild(vResult.createElement("var"));
        vVar.setAttribute("key", ((Element) vTask).getAttribute("key"));
        vVar.setTextContent(vTask.getTextContent());
      } else {
        vStatus = "Failed";
        vRoot.appendChild(vResult.createElement("notRun")).setTextContent(vTask.getNodeName());
      }
    }
    vRoot.setAttribute("status", vStatus);
    return vResult;
  }

  protected void reply(HttpExchange pExchange, int pCode, String pText) throws IOException {
    byte[] vBytes = pText.getBytes(StandardCharsets.UTF_8);
    pExchange.sendResponseHeaders(pCode, vBytes.length == 0 ? -1 : vBytes.length);
    if (vBytes.length > 0) {
      pExchange.getResponseBody().write(vBytes);
    }
  }
}
