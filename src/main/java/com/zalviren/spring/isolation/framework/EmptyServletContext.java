package com.zalviren.spring.isolation.framework;

import org.springframework.mock.web.MockServletContext;

/**
 * A servlet context that belongs to no running server, so the application's web layer can be set
 * up without one.
 */
public class EmptyServletContext extends MockServletContext {
}
