/*
 * Checks three behaviours of findfreeport. It must pick a port outside an excludePorts list that
 * can really be bound, leave an already set property alone, and fail when every port is excluded.
 * The exclusion lists are built in Java and handed in as the properties quarter and all.
 */
package com.velvevo.scant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FindFreePortTest {

  @TempDir
  File fDir;

  @Test
  void freePortNotExcludedAndPresetKept() throws Exception {
    // A quarter of all ports is excluded, so most runs meet an excluded port on the way.
    StringBuilder vQuarter = new StringBuilder();
    StringBuilder vAll = new StringBuilder();
    // Builds space-separated lists: multiples of 4 land in vQuarter, every other port from 1 to
    // 65535 in vAll; for example, 4 goes to vQuarter and 5 to vAll.
    for (int vPort = 1; vPort < 65536; vPort++) {
      (vPort % 4 == 0 ? vQuarter.append(vPort).append(' ') : vAll).append(vPort).append(' ');
    }
    Project vProject = AntBuild.configure(fDir, "<taskdef name='findfreeport' classname='com.velvevo.scant.FindFreePort'/>"
        + "<property name='preset' value='kept'/>"
        + "<target name='t'><findfreeport property='port' excludePorts='${quarter}'/><findfreeport property='preset'/></target>"
        + "<target name='none'><findfreeport property='other' excludePorts='${all}'/></target>");
    // The properties are set after configure but before executeTarget, so ${quarter} and ${all} in
    // the task attributes resolve when the target runs.
    vProject.setProperty("quarter", vQuarter.toString());
    // Appending vAll to vQuarter joins both lists into every port, which changes vQuarter; that is
    // why quarter has to be set first.
    vProject.setProperty("all", vQuarter.append(vAll).toString());
    vProject.executeTarget("t");
    int vPort = Integer.parseInt(vProject.getProperty("port"));
    assertNotEquals(0, vPort % 4);
    // Binding the port and closing it again shows that it is free at this moment.
    new ServerSocket(vPort).close();
    // The task is expected to leave a property that is already set unchanged.
    assertEquals("kept", vProject.getProperty("preset"));
    BuildException vError = assertThrows(BuildException.class, () -> vProject.executeTarget("none"));
    assertEquals("Port not found", vError.getMessage());
  }
}
