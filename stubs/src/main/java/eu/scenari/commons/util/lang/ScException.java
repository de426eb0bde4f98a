/*
 * Small working replacement for the outside class of the same name, which can't be had: only the
 * members that the tasks call.
 */
package eu.scenari.commons.util.lang;

public class ScException extends Exception {

  public ScException(String pMessage) {
    super(pMessage);
  }
}
