/*
 * Checks that output written while a ReverseProxy.captureUserCodeIO handle is open does not reach
 * the caller's System.out, and that the caller's stream is back in place once the handle closes.
 */
package com.zalviren.fuzztest.shared.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class UserCodeIOCaptureHandleTest {

  @Test
  void outputWhileOpenIsCapturedAndTheStreamsComeBack() {
    PrintStream before = System.out;
    ByteArrayOutputStream seen = new ByteArrayOutputStream();
    PrintStream watched = new PrintStream(seen, true);
    // Installing a recording stream first lets the test see both what the capture keeps away and
    // what it restores.
    System.setOut(watched);
    try {
      try (UserCodeIOCaptureHandle ignored = ReverseProxy.captureUserCodeIO()) {
        System.out.println("from user code");
        System.err.println("error from user code");
      }
      assertSame(watched, System.out);
      System.out.print("after");
      // Only "after" reached the recording stream, so the earlier println was diverted rather than
      // passed through.
      assertEquals("after", seen.toString());
    } finally {
      // Restores the process stdout even when an assertion fails, so later tests print normally.
      System.setOut(before);
    }
  }
}
