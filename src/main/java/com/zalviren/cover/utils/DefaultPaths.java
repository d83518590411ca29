/*
 * Holds shared string constants: a relative index directory nested under a dot-directory, the JVM
 * temp directory, and three property keys.
 */
package com.zalviren.cover.utils;

import java.nio.file.Paths;

/**
 * Contains default paths used by the index tool and other sub-modules
 */
public interface DefaultPaths {
  String DEFAULT_DIFFBLUE_DIRECTORY = ".diffblue";
  String DEFAULT_INDEX_DIRECTORY_NAME = "index";
  /**
   * Joined with the platform separator, so the path is relative and its separator varies by OS.
   */
  String DEFAULT_INDEX_DIRECTORY = Paths.get(DEFAULT_DIFFBLUE_DIRECTORY, DEFAULT_INDEX_DIRECTORY_NAME).toString();
  String TMP_DIRECTORY = System.getProperty("java.io.tmpdir");

  String AGENT_JAR_PROPERTY = "com.zalviren.launcherJar";
  String SPRING_ISOLATION_JAR_PROPERTY = "com.zalviren.springIsolationJar";
  String ASSERTION_SUGGESTION_JAR_PROPERTY = "com.zalviren.assertionSuggestionJar";
}
