/*
 * Ant task that stores a free local TCP port in a named property. It binds sockets on port 0 so
 * the system picks each port, and it keeps every socket open until it finishes, so each later bind
 * gets a different port and excluded ports can be skipped. Nothing happens when no property name
 * is set.
 */
package com.velvevo.scant;

import com.velvevo.s.fw.utils.HIntArrayList;

import eu.scenari.commons.log.LogMgr;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Ant;

/**
 * Sets a property to a free local port, skipping the excluded ports.
 */
public class FindFreePort extends Ant {

  private String                fProperty      = null;

  private HIntArrayList         fExcludePorts = null;

  static public int             MAX_TRY = 100;

  @Override
  public void execute() throws BuildException {
    if (fProperty != null) {
      Set<ServerSocket> vServerSocket = new HashSet<>();
      try {
        int vPort = 0;
        int vTry = 0;
        // At most MAX_TRY sockets are bound; if every port returned is excluded, the task fails
        // with "Port not found".
        while (vPort == 0 && vTry++ < MAX_TRY) {
          ServerSocket vSrv = new ServerSocket(0);
          vServerSocket.add(vSrv);
          vPort = vSrv.getLocalPort();
          if (fExcludePorts != null && fExcludePorts.containsInt(vPort)) {
            vPort = 0;
          }
        }
        if (vPort != 0) {
          // setNewProperty leaves a property that already exists unchanged.
          getProject().setNewProperty(fProperty, String.valueOf(vPort));
        } else {
          throw new BuildException("Port not found");
        }
      } catch (IOException e) {
        throw new BuildException("Searh free port in error" + e.getMessage());
      } finally {
        // All sockets, including the one for the chosen port, are closed here, so the port is free
        // again when the build uses it.
        for (ServerSocket vSrv : vServerSocket) {
          try {
            vSrv.close();
          } catch (IOException e) {
            LogMgr.publishException(e);
          }
        }
      }
    }
  }

  public void setProperty(String c) {
    fProperty = c;
  }

  /**
   * Reads whitespace-separated integers and stops at the first token that is not one: "8080 8443"
   * excludes both, while "8080,8443" excludes nothing. Each call replaces the previous list.
   */
  public void setExcludePorts(String c) {
    try (Scanner vSc = new Scanner(c)) {
      fExcludePorts = new HIntArrayList();
      while (vSc.hasNextInt()) {
        fExcludePorts.addInt(vSc.nextInt());
      }
    }
  }

}
