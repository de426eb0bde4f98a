/*
 * Small working replacement for the outside class of the same name, which can't be had: only the
 * members that the tasks call. It hands on to jackson-core's streaming parser.
 */
package eu.scenari.commons.syntax.json;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

/**
 * Parses one JSON value and sends its events to the handler.
 */
public class JsonReader {

  protected static final JsonFactory sFactory = new JsonFactory();

  protected final IJsonHandler fHandler;

  public JsonReader(IJsonHandler pHandler) {
    fHandler = pHandler;
  }

  /**
   * Malformed JSON, or text after the value, throws an IllegalArgumentException.
   */
  public void parseValue(CharSequence pText) {
    try (JsonParser vParser = sFactory.createParser(pText.toString())) {
      int vDepth = 0;
      do {
        JsonToken vToken = vParser.nextToken();
        if (vToken == null) {
          throw new IllegalArgumentException("No JSON value");
        }
        xSend(vToken, vParser);
        if (vToken.isStructStart()) {
          vDepth++;
        } else if (vToken.isStructEnd()) {
          vDepth--;
        }
      } while (vDepth > 0);
      if (vParser.nextToken() != null) {
        throw new IllegalArgumentException("Text after the JSON value at " + vParser.currentLocation());
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("Malformed JSON: " + e.getMessage(), e);
    }
  }

  protected void xSend(JsonToken pToken, JsonParser pParser) throws IOException {
    switch (pToken) {
      case START_OBJECT: fHandler.startObject(); break;
      case END_OBJECT: fHandler.endObject(); break;
      case START_ARRAY: fHandler.startArray(); break;
      case END_ARRAY: fHandler.endArray(); break;
      case FIELD_NAME: fHandler.setKey(pParser.currentName()); break;
      case VALUE_STRING: fHandler.setString(pParser.getText()); break;
      case VALUE_NUMBER_INT:
      case VALUE_NUMBER_FLOAT: fHandler.setNumber(pParser.getDoubleValue()); break;
      case VALUE_TRUE: fHandler.setBoolean(true); break;
      case VALUE_FALSE: fHandler.setBoolean(false); break;
      case VALUE_NULL: fHandler.setNull(); break;
      default: throw new IllegalArgumentException("Unexpected JSON token " + pToken);
    }
  }
}
