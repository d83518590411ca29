package com.zalviren.fuzztest.shared.proxy.spring;

/**
 * The view a controller handler chose.
 */
public interface MvcView {
  /**
   * The view's name when it was given by name, otherwise the View object.
   */
  Object getView();
}
