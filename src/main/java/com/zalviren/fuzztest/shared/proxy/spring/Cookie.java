package com.zalviren.fuzztest.shared.proxy.spring;

/**
 * A cookie set by a response.
 */
public interface Cookie {
  String getName();

  String getValue();

  boolean isSecure();

  boolean isHttpOnly();

  int getMaxAge();
}
