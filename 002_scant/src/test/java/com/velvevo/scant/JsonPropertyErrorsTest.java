/*
 * Builds a project with two jsonproperty targets. One points at a file that does not exist. The
 * other points at bad.json, whose array stops after a trailing comma.
 */
package com.velvevo.scant;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The error paths of JsonProperty, once, in this part; test-common/ holds the test of both copies.
 */
class JsonPropertyErrorsTest {

  @TempDir
  File fDir;

  @Test
  void missingFileSetsNothingAndMalformedJsonFails() throws Exception {
    Files.writeString(new File(fDir, "bad.json").toPath(), "{\"a\": [1, }");
    Project vProject = AntBuild.configure(fDir, "<taskdef name='jsonproperty' classname='com.velvevo.scant.JsonProperty'/>"
        + "<target name='missing'><jsonproperty file='none.json' prefix='cfg'/></target>"
        + "<target name='bad'><jsonproperty file='bad.json' prefix='cfg'/></target>");
    vProject.executeTarget("missing");
    // After the missing-file target no property name starts with cfg, so a missing file is skipped
    // rather than failing the build.
    assertTrue(vProject.getProperties().keySet().stream().noneMatch(k -> k.startsWith("cfg")));
    BuildException vError = assertThrows(BuildException.class, () -> vProject.executeTarget("bad"));
    // Malformed JSON must come out as a BuildException, not as an unchecked parser error.
    assertTrue(vError.getMessage().startsWith("Failed to parse"), vError.getMessage());
  }
}
