/*
 * Small working replacement for the outside class of the same name, which can't be had: only the
 * members that the tasks call.
 */
package eu.scenari.commons.syntax.json;

/**
 * Receives the events of a JSON text in document order; setKey comes before each member's value.
 */
public interface IJsonHandler {

  void startObject();

  void endObject();

  void startArray();

  void endArray();

  void setKey(CharSequence pKey);

  void setString(CharSequence pValue);

  void setNumber(double pValue);

  void setBoolean(boolean pValue);

  void setNull();
}
