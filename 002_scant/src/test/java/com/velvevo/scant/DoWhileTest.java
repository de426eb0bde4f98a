/*
 * Checks dowhile, which is expected to repeat its nested actions while its single nested condition
 * holds, up to maxRetry attempts. A counter file shows how many actions ran. Each test gets a
 * fresh project from configure, and count reads the file back.
 */
package com.velvevo.scant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DoWhileTest {

  @TempDir
  File fDir;

  Project fProject;

  /** Each action appends ${retry.count} to the file; the wait ends once it holds two characters. */
  @BeforeEach
  void configure() throws Exception {
    // retryDelay 0 keeps the test fast. touch creates cnt empty, so its length is 0 before the
    // first action and the condition not length 2 holds at first. The %s slot takes maxRetry.
    String vWait = "<touch file='cnt'/><dowhile maxRetry='%s' retryDelay='0'><not><length file='cnt' length='2'/></not>"
        + "<actions><echo file='cnt' append='true' message='${retry.count}'/></actions></dowhile>";
    fProject = AntBuild.configure(fDir, "<taskdef name='dowhile' classname='com.velvevo.scant.DoWhile'/>"
        + "<target name='two'>" + String.format(vWait, 2) + "</target>"
        + "<target name='one'>" + String.format(vWait, 1) + "</target>"
        + "<target name='none'><dowhile><actions/></dowhile></target>"
        + "<target name='both'><dowhile><istrue value='true'/><istrue value='true'/><actions/></dowhile></target>");
  }

  String count() throws Exception {
    // Reads cnt as UTF-8; it holds the retry counts the actions appended, in order.
    return Files.readString(new File(fDir, "cnt").toPath());
  }

  @Test
  void waitEndsWhenConditionTurnsFalse() throws Exception {
    fProject.executeTarget("two");
    // With maxRetry 2, the actions run with retry.count 0 and then 1, which makes the file 01 of
    // length 2. The condition then turns false and the task ends without error.
    assertEquals("01", count());
  }

  @Test
  void conditionStillHoldingAtLimitFails() throws Exception {
    BuildException vError = assertThrows(BuildException.class, () -> fProject.executeTarget("one"));
    // With maxRetry 1 only one action runs and leaves 0, of length 1. The condition still holds,
    // so the task fails instead of looping.
    assertEquals("Attempt limit reached...", vError.getMessage());
    assertEquals("0", count());
  }

  @Test
  void exactlyOneConditionIsRequired() {
    // none has no condition and both has two; each must fail the build.
    assertThrows(BuildException.class, () -> fProject.executeTarget("none"));
    assertThrows(BuildException.class, () -> fProject.executeTarget("both"));
  }
}
