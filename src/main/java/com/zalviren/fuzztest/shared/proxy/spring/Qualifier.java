package com.zalviren.fuzztest.shared.proxy.spring;

/**
 * The value of a bean qualifier.
 */
public interface Qualifier {
  String value();
}
