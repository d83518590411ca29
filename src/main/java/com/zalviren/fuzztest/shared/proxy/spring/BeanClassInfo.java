package com.zalviren.fuzztest.shared.proxy.spring;

import java.util.Collections;
import java.util.List;

/**
 * A bean's class with its generic type arguments, each of which is a BeanClassInfo in turn.
 */
public class BeanClassInfo {
  private final Class<?> type;
  private final List<BeanClassInfo> genericParameters;

  public BeanClassInfo(Class<?> type) {
    this(type, Collections.emptyList());
  }

  public BeanClassInfo(Class<?> type, List<BeanClassInfo> genericParameters) {
    this.type = type;
    this.genericParameters = genericParameters;
  }

  public Class<?> getType() {
    return type;
  }

  public List<BeanClassInfo> getGenericParameters() {
    return genericParameters;
  }
}
