/*
 * Runs the scserver task against a local HTTP server started once for the class on the loopback
 * address. Each test builds a fresh project through run, which points url at the server's port.
 * run also sets went.on after the task, so went.on shows whether the build carried on past a
 * failed task. The server answers a task list by copying each var element into its result and
 * failing the list on any other element.
 */
package com.velvevo.scant.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.velvevo.scant.AntBuild;
import com.velvevo.scant.stubs.ScServerStandIn;

class ScServerTaskTest {

  static HttpServer sServer;

  @TempDir
  File fDir;

  @BeforeAll
  static void startServer() throws Exception {
    // Port 0 lets the system pick a free port, and requests then need Basic credentials for this
    // user and password.
    sServer = ScServerStandIn.start(0, "admin", "secret");
  }

  @AfterAll
  static void stopServer() {
    sServer.stop(0);
  }

  /** Runs the scserver task with these attributes and nested fragment, then sets went.on. */
  Project run(String pAttributes, String pFragment) throws Exception {
    Project vProject = AntBuild.configure(fDir, "<taskdef name='scserver' classname='com.velvevo.scant.batch.ScServerTask'/>"
        + "<target name='t'><scserver pingServerInterval='10' " + pAttributes + ">" + pFragment + "</scserver>"
        + "<property name='went.on' value='yes'/></target>");
    // url is set after configure, so ${url} in the attributes resolves when the target runs.
    vProject.setProperty("url", "http://127.0.0.1:" + sServer.getAddress().getPort() + "/");
    vProject.executeTarget("t");
    return vProject;
  }

  static final String LOGIN = "url='${url}' user='admin' password='secret' ";

  @Test
  void varsFromNestedFragmentAndFromScTasks() throws Exception {
    // Each var in the nested tasks element becomes a property named by its key. resultProperty
    // receives the server's result XML, whose status is Done when every task was a var.
    Project vProject = run(LOGIN + "resultProperty='res'", "<tasks><var key='a'>one</var><var key='b'>two</var></tasks>");
    assertEquals("one", vProject.getProperty("a"));
    assertEquals("two", vProject.getProperty("b"));
    assertTrue(vProject.getProperty("res").contains("status=\"Done\""), vProject.getProperty("res"));
    // The same task list can instead come escaped in the scTasks attribute.
    vProject = run(LOGIN + "scTasks=\"&lt;tasks&gt;&lt;var key='c'&gt;three&lt;/var&gt;&lt;/tasks&gt;\"", "");
    assertEquals("three", vProject.getProperty("c"));
  }

  @Test
  void failedTaskSetsFailPropertyOrFailsTheBuild() throws Exception {
    // compile is not a var, so the server's result has status Failed and lists compile in a notRun
    // element.
    String vTasks = "<tasks><var key='a'>one</var><compile/></tasks>";
    Project vProject = run(LOGIN + "haltOnError='false' failProperty='fail'", vTasks);
    // With haltOnError false, the failure only fills failProperty with the result XML and the
    // target goes on to set went.on; without it, the same list fails the build.
    assertTrue(vProject.getProperty("fail").contains("<notRun>compile</notRun>"), vProject.getProperty("fail"));
    assertEquals("yes", vProject.getProperty("went.on"));
    assertThrows(BuildException.class, () -> run(LOGIN, vTasks));
  }

  @Test
  void wrongPasswordOrNoUrlFails() {
    // The server's Basic authentication refuses the wrong password, and the task's error message
    // mentions forbidden.
    BuildException vError = assertThrows(BuildException.class,
        () -> run("url='${url}' user='admin' password='wrong'", "<tasks/>"));
    assertTrue(vError.getMessage().contains("forbidden"), vError.getMessage());
    vError = assertThrows(BuildException.class, () -> run("", "<tasks/>"));
    assertEquals("url or localAutoLaunch attribute is required", vError.getMessage());
  }
}
