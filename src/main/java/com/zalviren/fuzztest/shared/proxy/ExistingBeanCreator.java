package com.zalviren.fuzztest.shared.proxy;

/**
 * Makes the real bean while its mock is not active.
 */
public interface ExistingBeanCreator {
  Object create();

  /**
   * True when the bean is a singleton, so the same instance serves every lookup.
   */
  boolean isSingleton();
}
