/*
 * Small working replacement for the outside class of the same name, which can't be had: only the
 * members that the tasks call.
 */
package eu.scenari.xml.parser;

import java.util.ArrayDeque;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * A pool of SAX readers, namespace-aware or not.
 */
public class PoolXmlReader {

  protected static final PoolXmlReader sSingleton = new PoolXmlReader();

  protected static final String NAMESPACES = "http://xml.org/sax/features/namespaces";

  protected final ArrayDeque<XMLReader> fNsReaders = new ArrayDeque<>();

  protected final ArrayDeque<XMLReader> fPlainReaders = new ArrayDeque<>();

  public static PoolXmlReader singleton() {
    return sSingleton;
  }

  /** A reader from the pool, or a new one when the pool is empty. */
  public XMLReader popXmlReader(boolean pNamespaceAware) {
    synchronized (this) {
      XMLReader vReader = (pNamespaceAware ? fNsReaders : fPlainReaders).pollLast();
      if (vReader != null) {
        return vReader;
      }
    }
    try {
      SAXParserFactory vFactory = SAXParserFactory.newInstance();
      vFactory.setNamespaceAware(pNamespaceAware);
      return vFactory.newSAXParser().getXMLReader();
    } catch (Exception e) {
      throw new IllegalStateException("No SAX parser available", e);
    }
  }

  /** Gives the reader back to the pool, without the handlers of its last use. */
  public void freeXmlReader(XMLReader pReader) {
    try {
      pReader.setContentHandler(null);
      pReader.setProperty("http://xml.org/sax/properties/lexical-handler", null);
      boolean vNamespaceAware = pReader.getFeature(NAMESPACES);
      synchronized (this) {
        (vNamespaceAware ? fNsReaders : fPlainReaders).addLast(pReader);
      }
    } catch (Exception e) {
      // A reader that can't be reset is dropped.
    }
  }
}
