/*
 * Implements Spring Boot's WebServer with start and stop doing nothing, so nothing is ever bound.
 */
package com.zalviren.spring.isolation.framework;

import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.server.WebServerException;

public class EmptyWebServer implements WebServer {
  public EmptyWebServer() {
  }

  public void start() throws WebServerException {
  }

  public void stop() throws WebServerException {
  }

  public int getPort() {
    // By WebServer convention, -1 means no port.
    return -1;
  }

}
