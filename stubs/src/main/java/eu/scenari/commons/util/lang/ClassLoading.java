/*
 * Small working replacement for the outside class of the same name, which can't be had: only the
 * members that the tasks call.
 */
package eu.scenari.commons.util.lang;

public class ClassLoading {

  /**
   * Loads and initialises the class through the thread's context class loader, else this class's
   * own. A class that can't be found comes out as a NoClassDefFoundError.
   */
  public static Class<?> forName(String pClassName) {
    ClassLoader vLoader = Thread.currentThread().getContextClassLoader();
    try {
      return Class.forName(pClassName, true, vLoader != null ? vLoader : ClassLoading.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      NoClassDefFoundError vError = new NoClassDefFoundError(pClassName);
      vError.initCause(e);
      throw vError;
    }
  }
}
