package com.zalviren.fuzztest.shared.proxy.spring;

/**
 * Records the calls made on mocks between startRecording and stopRecording.
 */
public interface MockInvocationRecorder {
  void startRecording();

  void stopRecording();

  MockMethodInvocations getMockMethodInvocations();
}
