/*
 * Small working replacement for the outside class of the same name, which can't be had: only the
 * members that the tasks call.
 */
package eu.scenari.commons.stream;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

public class StreamUtils {

  /** The whole text of the reader, which is closed. */
  public static String buildString(Reader pReader) throws IOException {
    try (Reader vReader = pReader) {
      StringWriter vText = new StringWriter();
      vReader.transferTo(vText);
      return vText.toString();
    }
  }
}
