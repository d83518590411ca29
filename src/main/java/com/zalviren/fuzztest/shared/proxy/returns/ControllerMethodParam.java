package com.zalviren.fuzztest.shared.proxy.returns;

/**
 * A request parameter of a controller handler.
 */
public interface ControllerMethodParam {
  String getName();

  /**
   * Null when the parameter has no default value.
   */
  String getDefaultValue();
}
