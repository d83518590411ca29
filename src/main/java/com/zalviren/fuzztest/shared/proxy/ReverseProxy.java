package com.zalviren.fuzztest.shared.proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Services the isolation jar asks of its surroundings: logging and the capture of user-code output.
 */
public final class ReverseProxy {

  private ReverseProxy() {
  }

  /**
   * A LoggerProxy that writes to the SLF4J logger of the given class.
   */
  public static LoggerProxy createLogger(Class<?> type) {
    final Logger logger = LoggerFactory.getLogger(type);
    return new LoggerProxy() {
      @Override
      public void debug(String format, Object... args) {
        logger.debug(format, args);
      }

      @Override
      public void info(String format, Object... args) {
        logger.info(format, args);
      }

      @Override
      public void warn(String format, Object... args) {
        logger.warn(format, args);
      }

      @Override
      public void trace(String format, Object... args) {
        logger.trace(format, args);
      }
    };
  }

  /**
   * Sends System.out and System.err to a buffer until the returned handle is closed.
   */
  public static UserCodeIOCaptureHandle captureUserCodeIO() {
    return new UserCodeIOCaptureHandle();
  }
}
