/*
 * Small working replacement for the outside class of the same name, which can't be had: only the
 * members that the tasks call.
 */
package eu.scenari.commons.log;

public interface ILogMsg {

  /** How serious a published message is. */
  enum LogType {
    Info, Warning
  }
}
