package org.example.shop;

import org.springframework.stereotype.Component;

/** A bean whose constructor always fails. */
@Component
public class BrokenClock {
  public BrokenClock() {
    throw new IllegalStateException("no clock here");
  }

  public String now() {
    return "noon";
  }
}
