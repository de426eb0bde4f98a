/*
 * Small working replacement for the outside class of the same name, which can't be had: a SAX
 * content and lexical handler handed on to xalan's DOMBuilder.
 */
package eu.scenari.xml.xalan.stree;

import org.apache.xml.utils.DOMBuilder;

/**
 * Builds the parsed text into the document.
 */
public class StreeDOMBuilder extends DOMBuilder {

  public StreeDOMBuilder(DocumentImpl pDoc) {
    super(pDoc);
  }
}
