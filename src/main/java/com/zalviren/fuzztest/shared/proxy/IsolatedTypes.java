/*
 * Declares accessors that return Class objects for framework types, so callers can use them
 * reflectively without compiling against them. Every accessor may throw LinkageError, the error
 * the JVM raises when a class cannot be loaded or linked, so callers should expect it on any call.
 * Annotation types are typed as Class<? extends Annotation> for direct use in reflective
 * annotation lookups.
 */
package com.zalviren.fuzztest.shared.proxy;

import java.lang.annotation.Annotation;
import java.util.Optional;

/**
 * Interface which provides access to application types via the isolation jar.
 */
public interface IsolatedTypes {
  Class<?> MockMvc() throws LinkageError;

  Class<?> HttpStatus() throws LinkageError;

  Class<?> MockHttpServletResponse() throws LinkageError;

  Class<?> MvcResult() throws LinkageError;

  Class<?> ResultActions() throws LinkageError;

  Class<?> MockHttpServletRequestBuilder() throws LinkageError;

  Class<?> MockMvcRequestBuilders() throws LinkageError;

  Class<?> ContentResultMatchers() throws LinkageError;

  Class<?> MockMvcResultMatchers() throws LinkageError;

  Class<?> ModelResultMatchers() throws LinkageError;

  Class<?> StatusResultMatchers() throws LinkageError;

  Class<?> Model() throws LinkageError;

  Class<?> ModelMap() throws LinkageError;

  Class<?> BindingResult() throws LinkageError;

  Class<? extends Annotation> PathVariable() throws LinkageError;

  Class<?> MultiValueMap() throws LinkageError;

  Class<?> Repository() throws LinkageError;

  Class<? extends Annotation> Transactional() throws LinkageError;

  Class<? extends Annotation> Query() throws LinkageError;

  Class<? extends Annotation> SpringBootConfiguration() throws LinkageError;

  Class<? extends Annotation> SpringBootApplication() throws LinkageError;

  Class<? extends Annotation> ModelAttribute() throws LinkageError;

  Class<? extends Annotation> Configuration() throws LinkageError;

  /**
   * Only these four accessors return Optional, so callers must handle an empty result as well as a
   * LinkageError.
   */
  Optional<Class<? extends Annotation>> Entity() throws LinkageError;

  Optional<Class<? extends Annotation>> Embeddable() throws LinkageError;

  Optional<Class<? extends Annotation>> MappedSuperclass() throws LinkageError;

  Optional<Class<? extends Annotation>> GeneratedValue() throws LinkageError;

  Class<?> Matchers() throws LinkageError;

  Class<?> RequestBuilder() throws LinkageError;
}
