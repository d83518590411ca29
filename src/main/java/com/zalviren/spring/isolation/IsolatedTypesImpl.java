/*
 * Returns the Spring, JPA and Hamcrest classes that the shared IsolatedTypes interface asks for,
 * each as a class literal in its own method. A class literal is resolved by the defining loader of
 * this class when its method first runs, so a caller gets the copy of each type seen by this
 * isolated loader rather than its own. A type that this loader cannot find makes the mandatory
 * accessors throw a LinkageError such as NoClassDefFoundError at call time. The four persistence
 * accessors route through loadOptionalAnnotation and return an empty Optional instead.
 */
package com.zalviren.spring.isolation;

import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;

import java.lang.annotation.Annotation;
import java.util.Optional;
import java.util.function.Supplier;

import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.MappedSuperclass;

import org.hamcrest.Matchers;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.result.ContentResultMatchers;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;
import org.springframework.test.web.servlet.result.ModelResultMatchers;
import org.springframework.test.web.servlet.result.StatusResultMatchers;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;
import org.springframework.ui.ModelMap;
import org.springframework.util.MultiValueMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * An implementation of the {@link IsolatedTypes} interface that makes direct references to the
 * known Spring framework classes, so they are resolved by the class loader of this class.
 */
public class IsolatedTypesImpl implements IsolatedTypes {

  @Override
  public Class<?> MockMvc() throws LinkageError {
    // Resolution of MockMvc happens here, on first execution of this line, not when
    // IsolatedTypesImpl itself is loaded, so a missing test jar only breaks callers that ask for
    // it.
    return MockMvc.class;
  }

  @Override
  public Class<?> HttpStatus() throws LinkageError {
    return HttpStatus.class;
  }

  @Override
  public Class<?> MockHttpServletResponse() throws LinkageError {
    return MockHttpServletResponse.class;
  }

  @Override
  public Class<?> MvcResult() throws LinkageError {
    return MvcResult.class;
  }

  @Override
  public Class<?> ResultActions() throws LinkageError {
    return ResultActions.class;
  }

  @Override
  public Class<?> MockHttpServletRequestBuilder() throws LinkageError {
    return MockHttpServletRequestBuilder.class;
  }

  @Override
  public Class<?> MockMvcRequestBuilders() throws LinkageError {
    // MockMvcRequestBuilders and MockMvcResultMatchers hold static factory methods, so callers
    // need the Class object itself to find those methods by reflection.
    return MockMvcRequestBuilders.class;
  }

  @Override
  public Class<?> ContentResultMatchers() throws LinkageError {
    return ContentResultMatchers.class;
  }

  @Override
  public Class<?> MockMvcResultMatchers() throws LinkageError {
    return MockMvcResultMatchers.class;
  }

  @Override
  public Class<?> ModelResultMatchers() throws LinkageError {
    return ModelResultMatchers.class;
  }

  @Override
  public Class<?> StatusResultMatchers() throws LinkageError {
    return StatusResultMatchers.class;
  }

  @Override
  public Class<?> Model() throws LinkageError {
    return Model.class;
  }

  @Override
  public Class<?> ModelMap() throws LinkageError {
    return ModelMap.class;
  }

  @Override
  public Class<?> BindingResult() throws LinkageError {
    return BindingResult.class;
  }

  @Override
  public Class<? extends Annotation> PathVariable() throws LinkageError {
    // The return type is narrowed to an annotation class so callers can pass it straight to
    // getAnnotation or isAnnotationPresent without a cast.
    return PathVariable.class;
  }

  @Override
  public Class<?> MultiValueMap() throws LinkageError {
    return MultiValueMap.class;
  }

  @Override
  public Class<?> Repository() throws LinkageError {
    return Repository.class;
  }

  @Override
  public Class<? extends Annotation> Transactional() throws LinkageError {
    return Transactional.class;
  }

  @Override
  public Class<? extends Annotation> Query() throws LinkageError {
    return Query.class;
  }

  @Override
  public Class<? extends Annotation> SpringBootConfiguration() throws LinkageError {
    // SpringBootConfiguration and SpringBootApplication are both offered because a boot class may
    // carry either one, the second being meta-annotated with the first.
    return SpringBootConfiguration.class;
  }

  @Override
  public Class<? extends Annotation> SpringBootApplication() throws LinkageError {
    return SpringBootApplication.class;
  }

  @Override
  public Class<? extends Annotation> ModelAttribute() {
    return ModelAttribute.class;
  }

  @Override
  public Class<? extends Annotation> Configuration() {
    return Configuration.class;
  }

  /**
   * Matchers comes from Hamcrest, not Spring, and is resolved the same way, so it needs Hamcrest
   * visible to this loader.
   */
  @Override
  public Class<?> Matchers() throws LinkageError {
    return Matchers.class;
  }

  /*
   * The javax.persistence annotations may not be available on the classpath;
   * in that case these return Optional.empty().
   * */

  @Override
  public Optional<Class<? extends Annotation>> Entity() throws LinkageError {
    // The class literal sits inside a lambda so that its resolution happens during supplier.get()
    // inside the try block, not in this method, where a missing javax.persistence jar would escape
    // as an error.
    return loadOptionalAnnotation(() -> Entity.class);
  }

  @Override
  public Optional<Class<? extends Annotation>> Embeddable() throws LinkageError {
    return loadOptionalAnnotation(() -> Embeddable.class);
  }

  @Override
  public Optional<Class<? extends Annotation>> MappedSuperclass() throws LinkageError {
    return loadOptionalAnnotation(() -> MappedSuperclass.class);
  }

  @Override
  public Class<?> RequestBuilder() throws LinkageError {
    return RequestBuilder.class;
  }

  @Override
  public Optional<Class<? extends Annotation>> GeneratedValue() throws LinkageError {
    return loadOptionalAnnotation(() -> GeneratedValue.class);
  }

  /**
   * Each caller supplies a lambda whose only work is to name one annotation class, so any failure
   * from get() means that class could not be resolved.
   */
  private Optional<Class<? extends Annotation>> loadOptionalAnnotation(Supplier<Class<? extends Annotation>> supplier) {
    try {
      // Optional.of is safe here because a class literal is never null.
      return Optional.of(supplier.get());
    } catch (Throwable e) {
      // Throwable is caught, not just LinkageError, so any error raised while resolving the class,
      // including an initialization error, ends as an empty Optional rather than propagating.
      return Optional.empty();
    }
  }
}
