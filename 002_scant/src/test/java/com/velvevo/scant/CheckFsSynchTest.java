/*
 * Runs the checkfssynch task on sync.bin in a temporary folder and captures its log, so the test
 * can check the messages it writes for each step.
 */
package com.velvevo.scant;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckFsSynchTest {

  @TempDir
  File fDir;

  @Test
  void childWritesAndEachStepReadsBack() throws Exception {
    Project vProject = AntBuild.configure(fDir, "<taskdef name='checkfssynch' classname='com.velvevo.scant.CheckFsSynch'/>"
        + "<target name='t'><checkfssynch file='sync.bin'/></target>");
    ByteArrayOutputStream vLog = new ByteArrayOutputStream();
    DefaultLogger vLogger = new DefaultLogger();
    vLogger.setMessageOutputLevel(Project.MSG_INFO);
    // Autoflush makes the logged text visible in the buffer when it is read, and info level keeps
    // messages at info and above.
    vLogger.setOutputPrintStream(new PrintStream(vLog, true));
    vProject.addBuildListener(vLogger);
    vProject.executeTarget("t");
    // For each of steps 0, 1 and 2 the log must hold both a Step line and a stream ok line; the
    // whole log becomes the failure message.
    for (char vStep : new char[] { '0', '1', '2' }) {
      assertTrue(vLog.toString().contains("Step " + vStep + " : "), vLog.toString());
      assertTrue(vLog.toString().contains("stream '" + vStep + "' : ok"), vLog.toString());
    }
  }
}
