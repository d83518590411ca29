/*
 * Collects the calls recorded on mocks in insertion order. addInvocation appends one immutable
 * Invocation per call, and getInvocations returns the backing list itself rather than a copy. A
 * list already handed out therefore grows with later recordings, and changes made through it alter
 * what is stored.
 */
package com.zalviren.mockito.isolation;

import com.zalviren.fuzztest.shared.proxy.spring.MockMethodInvocations;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The calls recorded on mocks, kept in the order they were added.
 */
public class MockMethodInvocationsImpl implements MockMethodInvocations {

  private final List<MockMethodInvocation> invocations = new ArrayList<>();

  /**
   * Records one call on a mock.
   */
  public void addInvocation(Object mock, Method method, boolean isStubbed, Object[] arguments) {
    // The arguments array is stored as given, so later changes to that array show through
    // getArguments.
    invocations.add(new Invocation(mock, method, isStubbed, arguments));
  }

  @Override
  public List<MockMethodInvocation> getInvocations() {
    return invocations;
  }

  private static class Invocation implements MockMethodInvocation {
    private final Object mock;
    private final Method method;
    private final boolean isStubbed;
    private final Object[] arguments;

    Invocation(Object mock, Method method, boolean isStubbed, Object[] arguments) {
      this.mock = mock;
      this.method = method;
      this.isStubbed = isStubbed;
      this.arguments = arguments;
    }

    @Override
    public Object getMock() {
      return mock;
    }

    @Override
    public Method getMethod() {
      return method;
    }

    @Override
    public boolean isStubbed() {
      return isStubbed;
    }

    @Override
    public Object[] getArguments() {
      return arguments;
    }
  }
}
