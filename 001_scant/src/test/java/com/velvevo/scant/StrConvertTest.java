/*
 * Runs a small Ant build that defines strconvert and checks the properties it sets. With only
 * property given, the results go to that name plus ~upperCase, ~lowerCase and ~title; with upper,
 * lower and title given, they go to those names instead.
 */
package com.velvevo.scant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StrConvertTest {

  @TempDir
  File fDir;

  @Test
  void defaultAndNamedResults() throws Exception {
    Project vProject = AntBuild.configure(fDir, "<taskdef name='strconvert' classname='com.velvevo.scant.StrConvert'/>"
        + "<property name='name' value='hELLO wORLD'/><property name='c' value='a'/>"
        + "<target name='t'><strconvert property='name'/>"
        + "<strconvert property='c' upper='c.up' lower='c.low' title='c.title'/></target>");
    vProject.executeTarget("t");
    assertEquals("HELLO WORLD", vProject.getProperty("name~upperCase"));
    assertEquals("hello world", vProject.getProperty("name~lowerCase"));
    // The expected title case capitalises only the first letter of the whole value and lowers the
    // rest, so hELLO wORLD gives Hello world, not Hello World.
    assertEquals("Hello world", vProject.getProperty("name~title"));
    assertEquals("A", vProject.getProperty("c.up"));
    assertEquals("a", vProject.getProperty("c.low"));
    assertEquals("A", vProject.getProperty("c.title"));
  }
}
