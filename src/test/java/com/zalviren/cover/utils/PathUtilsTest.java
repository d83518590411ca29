/*
 * Checks how PathUtils.locateJar finds a jar inside a folder: by a default file name, by a file
 * name taken from a system property, and by throwing an IllegalArgumentException that names the
 * property when no jar is there. Each test gets its own temporary folder.
 */
package com.zalviren.cover.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathUtilsTest {
  private static final String PROPERTY = DefaultPaths.SPRING_ISOLATION_JAR_PROPERTY;

  @TempDir
  Path folder;

  @AfterEach
  void clearProperty() {
    // Runs after every test so a name set by one test cannot leak into the tests that expect the
    // default name.
    System.clearProperty(PROPERTY);
  }

  @Test
  void findsTheJarNamedByTheDefaultProperties() throws IOException {
    Path jar = Files.createFile(folder.resolve("spring-isolation.jar"));

    assertEquals(jar.toUri(), PathUtils.locateJar(PROPERTY, folder));
  }

  @Test
  void aSystemPropertyOverridesTheDefaultName() throws IOException {
    Files.createFile(folder.resolve("spring-isolation.jar"));
    Path other = Files.createFile(folder.resolve("other-isolation.jar"));
    // Both jars exist, so the result shows the property takes precedence over the default name
    // rather than being the only match.
    System.setProperty(PROPERTY, "other-isolation.jar");

    assertEquals(other.toUri(), PathUtils.locateJar(PROPERTY, folder));
  }

  @Test
  void aMissingJarIsAnError() {
    IllegalArgumentException error =
        assertThrows(IllegalArgumentException.class, () -> PathUtils.locateJar(PROPERTY, folder));
    // The check only needs the property name to appear somewhere in the message.
    assertTrue(error.getMessage().contains(PROPERTY));
  }
}
