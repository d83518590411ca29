/*
 * Adapts a Spring @Qualifier annotation to the shared Qualifier interface by forwarding value() to
 * the wrapped annotation.
 */
package com.zalviren.spring.isolation.returns;

import com.zalviren.fuzztest.shared.proxy.spring.Qualifier;

public class QualifierImpl implements Qualifier {
  final org.springframework.beans.factory.annotation.Qualifier qualifier;

  public QualifierImpl(org.springframework.beans.factory.annotation.Qualifier qualifier) {
    this.qualifier = qualifier;
  }

  @Override
  public String value() {
    return qualifier.value();
  }

}
