/*
 * Checks loadstaticclass in two cases. Naming an existing class must load and initialise it, which
 * the static block of Loaded records in sInitialised. Naming an absent class must fail the build.
 */
package com.velvevo.scant;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadStaticClassTest {

  /**
   * Set only by the static initialiser of Loaded, so true means the class was initialised, not
   * just loaded.
   */
  static boolean sInitialised = false;

  static class Loaded {
    static {
      sInitialised = true;
    }
  }

  @TempDir
  File fDir;

  @Test
  void loadsAndInitialisesOrFails() throws Exception {
    Project vProject = AntBuild.configure(fDir, "<taskdef name='loadstaticclass' classname='com.velvevo.scant.LoadStaticClass'/>"
        + "<target name='t'><loadstaticclass classToLoad='com.velvevo.scant.LoadStaticClassTest$Loaded'/></target>"
        + "<target name='missing'><loadstaticclass classToLoad='com.velvevo.scant.NoSuchClass'/></target>");
    vProject.executeTarget("t");
    assertTrue(sInitialised);
    BuildException vError = assertThrows(BuildException.class, () -> vProject.executeTarget("missing"));
    assertTrue(vError.getMessage().endsWith("is missing."), vError.getMessage());
  }
}
