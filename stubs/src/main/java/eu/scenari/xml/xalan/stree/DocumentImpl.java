/*
 * Small working replacement for the outside class of the same name, which can't be had: a DOM
 * document handed on to xerces.
 */
package eu.scenari.xml.xalan.stree;

public class DocumentImpl extends org.apache.xerces.dom.DocumentImpl {
}
