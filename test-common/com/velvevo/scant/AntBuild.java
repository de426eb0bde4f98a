package com.velvevo.scant;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * A small build file in a folder, configured into a real Ant project as the ant command does.
 */
public class AntBuild {

  public static Project configure(File pDir, String pProjectBody) throws IOException {
    // Each call overwrites build.xml, so one folder holds one build at a time.
    File vFile = new File(pDir, "build.xml");
    Files.writeString(vFile.toPath(), "<project name=\"test\">" + pProjectBody + "</project>");
    Project vProject = new Project();
    // init sets up the core tasks and properties that the build fragments rely on.
    vProject.init();
    // The test JVM has a basedir system property of its own.
    vProject.setBasedir(pDir.getAbsolutePath());
    // This only parses and configures; no target runs until executeTarget is called.
    ProjectHelper.configureProject(vProject, vFile);
    return vProject;
  }
}
