package org.example.shop;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/** A lifecycle bean whose start always fails. It needs the clock, which becomes a stub. */
@Component
public class Beacon implements SmartLifecycle {
  public Beacon(BrokenClock clock) {
  }

  @Override
  public void start() {
    throw new IllegalStateException("beacon has no power");
  }

  @Override
  public void stop() {
  }

  @Override
  public boolean isRunning() {
    return false;
  }
}
