package com.zalviren.fuzztest.shared.proxy;

/**
 * Makes the mock that stands for a bean while its mock is active.
 */
public interface MockBeanCreator {
  Object create();

  /**
   * True when every call to create returns the same instance.
   */
  boolean isSingleton();
}
