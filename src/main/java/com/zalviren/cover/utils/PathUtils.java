/*
 * Resolves helper jar locations to URIs. Each lookup checks a JVM system property first, then a
 * properties table loaded once from classpath resources, then a file beside a given directory or
 * class location. The Class overload treats the resolved value as a file name next to that class's
 * code source. The Path overload also accepts a URL or a path. Missing jars and unusable locations
 * surface as IllegalArgumentException.
 */
package com.zalviren.cover.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import static java.lang.String.format;

/**
 * Contains static utility functions to deal with {@code Path} and {@code URI}
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class PathUtils {
  private static final String DEFAULT_COVER_PROPERTIES = "/cover.default.properties";
  private static final String COVER_PROPERTIES = "/cover.properties";
  private static final Properties props = new Properties();

  private static final String UNSET_PROPERTY_MESSAGE =
      "Could not find jar in inferred location '%s'. "
          + "If you are running `dcover` this property must be set, "
          + "if you're using the plugin check that the jar file exists in the plugin's "
          + "`META-INF`"
          + "folder and the appropriate property is set in the `cover.properties` file.";

  private static final String DETAIL_MESSAGE =
      "If you are running `dcover` this property must be set, "
          + "if you're using the plugin check that the jar file exists in the plugin's "
          + "`META-INF`"
          + "folder and the appropriate property is set in the `cover.properties` file.";

  /**
   * Filled with the searched directory or class first, then the property key.
   */
  private static final String MISSING_JAR_MESSAGE =
      "Could not find jar in inferred location '%s' for '%s'. " + DETAIL_MESSAGE;

  static {
    // Runs when the class is first initialised, so props is loaded before either locateJar reads
    // it.
    initialize();
  }

  public static URI locateJar(
      String jarNameProperty,
      Class<?> source)
      throws IllegalArgumentException {
    String coverURLProperty = System.getProperty(jarNameProperty);
    if (coverURLProperty == null) {
      coverURLProperty = props.getProperty(jarNameProperty);
      if (coverURLProperty == null) {
        // With nothing configured, the key itself is the file name: a key of agent.jar looks for
        // agent.jar beside the source's code location.
        coverURLProperty = jarNameProperty;
      }
    }
    return locateJarUsingSourceLocation(coverURLProperty, source);
  }

  public static URI locateJar(
      String jarNameProperty,
      Path source)
      throws IllegalArgumentException {
    String coverURLProperty = System.getProperty(jarNameProperty);
    if (coverURLProperty == null) {
      coverURLProperty = props.getProperty(jarNameProperty);
      if (coverURLProperty == null) {
        // For source /opt/tools and key x.jar this checks /opt/tools/x.jar and fails if it is
        // absent.
        Path jarPath = source.resolve(jarNameProperty);
        if (!Files.exists(jarPath)) {
          throw new IllegalArgumentException(format(MISSING_JAR_MESSAGE, source, jarNameProperty));
        }
        return jarPath.toUri();
      }
    }
    // The jar's location is set in the properties, use it
    try {
      // A value that parses as a URL, such as a file: URL, is returned without checking that the
      // jar exists.
      return new URL(coverURLProperty).toURI();
    } catch (MalformedURLException | URISyntaxException e) {
      // the url isn't valid, perhaps it is a path?
      File location = new File(coverURLProperty);
      if (!location.exists()) {
        // The value is neither a URL nor an existing path from the working directory, so it is
        // tried relative to source.
        Path jarPath = source.resolve(coverURLProperty);
        if (!Files.exists(jarPath)) {
          throw new IllegalArgumentException(format(MISSING_JAR_MESSAGE, source, jarNameProperty));
        }
        return jarPath.toUri();
      }
    }
    // Reached when the value is not a URL but names an existing file; toUri makes a relative path
    // absolute against the working directory.
    return Paths.get(coverURLProperty).toUri();
  }

  /**
   * Attempts to locate the jar named <code>jarNameProperty</code> in the directory
   * containing the code source of <code>source</code>.
   *
   * @return the URI of the jar
   */
  public static URI locateJarUsingSourceLocation(String jarNameProperty,
                                                 Class<?> source)
      throws IllegalArgumentException {
    if (source == null) {
      source = PathUtils.class;
    }
    URL launcherURL = source.getProtectionDomain().getCodeSource().getLocation();
    try {
      if (launcherURL == null) {
        throw new IllegalArgumentException(format(UNSET_PROPERTY_MESSAGE, jarNameProperty));
      }
      // Paths.get(URI) throws FileSystemNotFoundException when no file system is installed for the
      // URI's scheme; it is caught below.
      Path launcherPath = Paths.get(launcherURL.toURI());
      Path jarPath = launcherPath.getParent().resolve(jarNameProperty);
      if (!Files.exists(jarPath)) {
        throw new IllegalArgumentException(format(MISSING_JAR_MESSAGE, source, jarNameProperty));
      }
      return jarPath.toUri();
    } catch (
        URISyntaxException | FileSystemNotFoundException e) {
      throw new IllegalArgumentException(
          format("Error manipulating '%s' as a URL: %s", launcherURL, e.getMessage()), e);
    }
  }

  private static void initialize() {
    try (final InputStream defaultStream =
             DefaultPaths.class.getResourceAsStream(DEFAULT_COVER_PROPERTIES)) {
      try (final InputStream stream =
               DefaultPaths.class.getResourceAsStream(COVER_PROPERTIES)) {
        // Defaults load first, so the same keys in cover.properties, loaded second, replace them.
        props.load(defaultStream);
        if (stream != null) {
          props.load(stream);
        }
      }
    } catch (IOException ioe) {
      // IO failures are only printed, leaving props with whatever was already loaded.
      ioe.printStackTrace();
    }
  }
}
