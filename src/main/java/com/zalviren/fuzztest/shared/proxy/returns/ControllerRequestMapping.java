package com.zalviren.fuzztest.shared.proxy.returns;

/**
 * The request a controller handler is mapped to. Plain strings, so the host needs no Spring types.
 */
public interface ControllerRequestMapping {
  String getPath();

  String getRequestMethod();
}
