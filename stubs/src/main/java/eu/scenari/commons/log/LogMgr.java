/*
 * Small working replacement for the outside class of the same name, which can't be had: only the
 * members that the tasks call. It publishes through java.util.logging.
 */
package eu.scenari.commons.log;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogMgr {

  protected static final Logger sLogger = Logger.getLogger("eu.scenari");

  /** Publishes the exception as a warning, with its own message. */
  public static void publishException(Throwable pException) {
    publishException(pException, String.valueOf(pException.getMessage()), ILogMsg.LogType.Warning);
  }

  /** Publishes the exception with the message, whose {0}-style slots take pParams. */
  public static void publishException(Throwable pException, String pMessage, ILogMsg.LogType pType, Object... pParams) {
    LogRecord vRecord = new LogRecord(pType == ILogMsg.LogType.Info ? Level.INFO : Level.WARNING, pMessage);
    vRecord.setLoggerName(sLogger.getName());
    vRecord.setParameters(pParams);
    vRecord.setThrown(pException);
    sLogger.log(vRecord);
  }
}
