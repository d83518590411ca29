package com.zalviren.fuzztest.shared.proxy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * While open, what user code prints to System.out and System.err goes to a buffer. Closing puts
 * the original streams back and hands the captured text to the debug log.
 */
public class UserCodeIOCaptureHandle implements AutoCloseable {
  private static final LoggerProxy logger = ReverseProxy.createLogger(UserCodeIOCaptureHandle.class);

  private final PrintStream originalOut = System.out;
  private final PrintStream originalErr = System.err;
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  UserCodeIOCaptureHandle() {
    PrintStream capture = new PrintStream(buffer, true);
    System.setOut(capture);
    System.setErr(capture);
  }

  @Override
  public void close() {
    System.out.flush();
    System.setOut(originalOut);
    System.setErr(originalErr);
    if (buffer.size() > 0) {
      logger.debug("Output of user code:\n{}", buffer.toString());
    }
  }
}
