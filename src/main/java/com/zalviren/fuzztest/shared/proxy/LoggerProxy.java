package com.zalviren.fuzztest.shared.proxy;

/**
 * Logger handed to the classes of the isolation jar. Messages use SLF4J's {@code {}} placeholders,
 * and a trailing Throwable argument is logged as the exception.
 */
public interface LoggerProxy {
  void debug(String format, Object... args);

  void info(String format, Object... args);

  void warn(String format, Object... args);

  void trace(String format, Object... args);
}
