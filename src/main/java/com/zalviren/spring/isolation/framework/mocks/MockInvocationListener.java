package com.zalviren.spring.isolation.framework.mocks;

import com.zalviren.fuzztest.shared.proxy.spring.MockInvocationRecorder;
import com.zalviren.mockito.isolation.MockMethodInvocationsImpl;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.mockito.Mockito;
import org.mockito.invocation.Invocation;
import org.mockito.listeners.InvocationListener;
import org.mockito.listeners.MethodInvocationReport;

/**
 * MockInvocationListener records mock invocations by implementing Mockito
 * invocation listener and recording them.
 */
public class MockInvocationListener implements InvocationListener, MockInvocationRecorder {

  /**
   * Only one instance ever exists.
   */
  private static MockInvocationListener instance = null;

  /**
   * Get, or create, the current instance so that this class acts like a singleton
   * or global context.
   */
  public static MockInvocationListener getOrCreate() {
    if (null == instance) {
      instance = new MockInvocationListener();
    }
    return instance;
  }

  /**
   * Enabled flag to enable/disable recording of mock invocations.
   */
  private AtomicBoolean enabled = new AtomicBoolean(false);
  private MockMethodInvocationsImpl mockMethodInvocations = new MockMethodInvocationsImpl();

  /**
   * Private constructor to enforce singleton access.
   */
  private MockInvocationListener() {
  }

  /**
   * Receive Mockito reported mock invocations, and record them.
   */
  @Override
  public void reportInvocation(@Nullable MethodInvocationReport report) {
    // Recording happens only when enabled, the report is non-null and its invocation is a Mockito
    // Invocation; anything else is dropped silently.
    final boolean countingEnabled = this.enabled.get();
    final boolean reportIsNonNull = !(null == report);
    try {
      final boolean invocationOfCorrectType = reportIsNonNull && report.getInvocation() instanceof Invocation;
      if (countingEnabled && reportIsNonNull && invocationOfCorrectType) {
        Invocation invocation = (Invocation)report.getInvocation();
        Method method = invocation.getMethod();
        if (!ignoreMethod(method)) {
          // A report with a stubbing location counts as a stubbed call.
          boolean isStubbed = report.getLocationOfStubbing() != null;
          mockMethodInvocations.addInvocation(invocation.getMock(), method, isStubbed, getArguments(invocation));
        }
      }
    } catch (NoSuchMethodError ignore) {
      // Not supported by the loaded Mockito version; the invocation is not recorded.
    }
  }

  /**
   * Returns either all raw arguments or none: an empty array when their count differs from the
   * declared parameter count, or when any argument is a mock or spy.
   */
  static Object[] getArguments(Invocation invocation) {
    // raw args can only be used when these match the actual arguments.
    final Object[] arguments = invocation.getRawArguments();
    if (arguments.length != invocation.getMethod().getParameterCount()) {
      return new Object[0];
    }

    // only use raw arguments that are not mocks or spies
    for (Object argument : arguments) {
      if (Mockito.mockingDetails(argument).isMock() || Mockito.mockingDetails(argument).isSpy()) {
        return new Object[0];
      }
    }

    return arguments;
  }

  @Override
  public void startRecording() {
    // A fresh container each time, so every recording starts empty; a previously returned
    // container keeps its old invocations.
    this.mockMethodInvocations = new MockMethodInvocationsImpl();
    this.enabled.set(true);
  }

  @Override
  public void stopRecording() {
    // Recorded invocations stay available through getMockMethodInvocations after stopping.
    this.enabled.set(false);
  }

  @Override
  public MockMethodInvocationsImpl getMockMethodInvocations() {
    return mockMethodInvocations;
  }

  /**
   * Only the no-argument toString is skipped; overloads with parameters are still recorded.
   */
  private boolean ignoreMethod(Method method) {
    return method.getParameterCount() == 0 && "toString".equals(method.getName());
  }

}
