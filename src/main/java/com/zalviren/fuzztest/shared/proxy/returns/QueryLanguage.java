package com.zalviren.fuzztest.shared.proxy.returns;

/**
 * How a repository query is given: as a query string, or by the method's name.
 */
public enum QueryLanguage {
  SQL,
  SPRING_METHOD_NAME
}
