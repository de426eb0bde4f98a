/*
 * Uses comparedates as a condition inside Ant's condition task, which sets its property to true
 * only when the condition holds. Target t compares a date parsed with a yyyy-MM-dd pattern against
 * a millisecond value, once with the default operator and once with after. Target bad uses an
 * operator the task rejects.
 */
package com.velvevo.scant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompareDatesTest {

  @TempDir
  File fDir;

  @Test
  void patternDateAgainstMillisAndUnknownOperator() throws Exception {
    // 1700000000000 ms is in November 2023.
    Project vProject = AntBuild.configure(fDir, "<typedef name='comparedates' classname='com.velvevo.scant.CompareDates'/>"
        + "<target name='t'>"
        + "<condition property='before'><comparedates date1='2020-06-15' date1pattern='yyyy-MM-dd' date2='1700000000000'/></condition>"
        + "<condition property='after'><comparedates operator='after' date1='2020-06-15' date1pattern='yyyy-MM-dd'"
        + " date2='1700000000000'/></condition></target>"
        + "<target name='bad'><condition property='x'><comparedates operator='since' date1='1' date2='2'/></condition></target>");
    vProject.executeTarget("t");
    // date1 lies years before the date2 instant, so the expected default operator tests date1
    // before date2 and sets before to true.
    assertEquals("true", vProject.getProperty("before"));
    // With operator after, the condition is false, so condition leaves the property unset.
    assertNull(vProject.getProperty("after"));
    // An unknown operator must fail the build with a BuildException rather than evaluate to false.
    BuildException vError = assertThrows(BuildException.class, () -> vProject.executeTarget("bad"));
    assertTrue(vError.getMessage().contains("Operator must be"), vError.getMessage());
  }
}
