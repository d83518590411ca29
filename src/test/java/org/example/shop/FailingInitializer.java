package org.example.shop;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/** A context initializer, listed in META-INF/spring.factories, that always fails. */
public class FailingInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
  @Override
  public void initialize(ConfigurableApplicationContext context) {
    throw new IllegalStateException("initializer failed");
  }
}
