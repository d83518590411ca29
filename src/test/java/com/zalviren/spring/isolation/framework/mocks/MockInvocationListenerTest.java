/*
 * Checks that a MockInvocationListener attached to a Mockito mock records only the calls made
 * between startRecording and stopRecording. For each recorded call it keeps the mock, the method,
 * whether a stub answered it, and the arguments, in call order.
 */
package com.zalviren.spring.isolation.framework.mocks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.fuzztest.shared.proxy.spring.MockMethodInvocations.MockMethodInvocation;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

class MockInvocationListenerTest {

  interface Greeter {
    String greet(String name);

    void forget(int times);
  }

  @Test
  void recordsCallsBetweenStartAndStop() throws Exception {
    MockInvocationListener listener = MockInvocationListener.getOrCreate();
    Greeter greeter = Mockito.mock(Greeter.class, Mockito.withSettings().invocationListeners(listener));
    // Stubbing invokes greet before recording starts, so this call must not appear in the recorded
    // list.
    Mockito.when(greeter.greet("Ann")).thenReturn("Hello Ann");

    listener.startRecording();
    greeter.greet("Ann");
    greeter.forget(3);
    // toString runs inside the recording window, yet the size check of 2 requires it to be left
    // out.
    greeter.toString();
    listener.stopRecording();
    // Called after stopRecording, so it must not raise the count above 2.
    greeter.forget(4);

    List<MockMethodInvocation> calls = listener.getMockMethodInvocations().getInvocations();
    assertEquals(2, calls.size());
    assertSame(greeter, calls.get(0).getMock());
    assertEquals(Greeter.class.getMethod("greet", String.class), calls.get(0).getMethod());
    // greet("Ann") matches the stub set up earlier, while forget has no stub.
    assertTrue(calls.get(0).isStubbed());
    assertArrayEquals(new Object[] {"Ann"}, calls.get(0).getArguments());
    assertEquals("forget", calls.get(1).getMethod().getName());
    assertFalse(calls.get(1).isStubbed());
    assertArrayEquals(new Object[] {3}, calls.get(1).getArguments());
  }
}
