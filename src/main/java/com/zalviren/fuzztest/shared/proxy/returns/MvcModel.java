package com.zalviren.fuzztest.shared.proxy.returns;

import java.util.Map;

/**
 * The model attributes a controller handler produced.
 */
public interface MvcModel {
  Map<String, Object> getModelMap();
}
