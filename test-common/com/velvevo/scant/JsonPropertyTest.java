/*
 * Feeds jsonproperty one JSON file and one property holding JSON, then checks the flat property
 * names. Object keys join with dots, array elements use their index, and the prefix goes in front.
 */
package com.velvevo.scant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in both parts, each against its own copy of JsonProperty.
 */
class JsonPropertyTest {

  @TempDir
  File fDir;

  @Test
  void fileAndPropertyGivePrefixedProperties() throws Exception {
    Files.writeString(new File(fDir, "cfg.json").toPath(), "{\"db\": {\"host\": \"h\"}, \"list\": [{\"flag\": true},"
        + " {\"flag\": false}], \"one\": 1.0, \"half\": 2.5, \"none\": null}");
    Project vProject = AntBuild.configure(fDir, "<taskdef name='jsonproperty' classname='com.velvevo.scant.JsonProperty'/>"
        + "<property name='js' value='[3, \"x\"]'/>"
        + "<target name='t'><jsonproperty file='cfg.json' prefix='cfg.'/><jsonproperty jsonProp='js' prefix='js'/></target>");
    vProject.executeTarget("t");
    assertEquals("h", vProject.getProperty("cfg.db.host"));
    assertEquals("true", vProject.getProperty("cfg.list.0.flag"));
    assertEquals("false", vProject.getProperty("cfg.list.1.flag"));
    // Numbers come through as doubles; a whole value such as 1.0 is written as 1, while 2.5 keeps
    // its fraction.
    assertEquals("1", vProject.getProperty("cfg.one"));
    assertEquals("2.5", vProject.getProperty("cfg.half"));
    // JSON null gives an empty string, not an unset property.
    assertEquals("", vProject.getProperty("cfg.none"));
    assertEquals("3", vProject.getProperty("js.0"));
    assertEquals("x", vProject.getProperty("js.1"));
  }
}
