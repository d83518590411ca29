package com.zalviren.fuzztest.shared.proxy.spring;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The calls recorded on mocks.
 */
public interface MockMethodInvocations {
  /**
   * The recorded calls, in the order they were made.
   */
  List<MockMethodInvocation> getInvocations();

  /**
   * One call on a mock.
   */
  interface MockMethodInvocation {
    Object getMock();

    Method getMethod();

    /**
     * True when the called method was stubbed.
     */
    boolean isStubbed();

    Object[] getArguments();
  }
}
