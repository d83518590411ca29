/*
 * Defines the operations callers use to build, inspect and mock Spring-managed objects, with a
 * default for every method so an implementation overrides only what it supports. The defaults do
 * nothing or return null, false, or a new empty list; startup failure is the exception and
 * defaults to true. The single-type mock overloads route into the list overloads.
 */
package com.zalviren.fuzztest.shared.proxy;

import com.zalviren.fuzztest.shared.proxy.returns.ControllerMethodParam;
import com.zalviren.fuzztest.shared.proxy.returns.ControllerRequestMapping;
import com.zalviren.fuzztest.shared.proxy.returns.DataRepository;
import com.zalviren.fuzztest.shared.proxy.returns.PersistentEntity;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Interface which provide methods to interact with a Spring ObjectConstructorImpl within
 * a container to produce and interact with generated code which must be use Spring to construct
 * and interact with said classes.
 *
 * <p>All methods have a simple default implementation.
 */
public interface SpringObjectConstructor {

  default void setup(Class<?> springStartupClass) {
  }

  default void setup(String springXmlFile) {
  }

  /**
   * Defaults to true, so an implementation that keeps this default always reports startup as
   * failed.
   */
  default boolean hasSpringFailedStartup() {
    return true;
  }

  default void primeSpringContext() {
  }

  default void resetMocks() {
  }

  default List<Class<?>> getSpringBootControllerServices(Class<?> t) {
    // Each default list is a new mutable ArrayList, so callers may add to the result without
    // affecting later calls.
    return new ArrayList<>();
  }

  /**
   * T is inferred at the call site and is not checked against t; the default null fits any T.
   */
  default <T> T constructUsingSpring(Class<?> t) {
    return null;
  }

  default boolean isSpringObject(Class<?> t) {
    return false;
  }

  default List<Class<?>> getBeanDependencies(Class<?> type) {
    return new ArrayList<>();
  }

  default boolean isSpringBootController(Class<?> t) {
    return false;
  }

  default ControllerRequestMapping getSpringBootControllerRequestMapping(Executable executableType) {
    return null;
  }

  default boolean isSpringBootWebMethod(Class<?> t, Executable handler) {
    return false;
  }

  default Object buildMockMvc(Class<?> type) {
    return null;
  }

  default Object executeMockHttpResponse(Class<?> definedClass, Executable handler, Object[] arguments) {
    return null;
  }

  default List<ControllerMethodParam> getControllerMethodParameterNamesAndDefaultValues(Executable handler) {
    return new ArrayList<>();
  }

  default boolean isSpringEntityClass(Class<?> type) {
    return false;
  }

  default PersistentEntity getSpringEntityInfo(Class<?> type) {
    return null;
  }

  default DataRepository buildDataRepository(Class<?> repositoryType, Class<?> keyType, Class<?> primaryKeyType,
                                             Collection<Executable> methodsToMock) {
    return null;
  }

  default boolean isRequiredControllerParameter(Class<?> parameterType, Annotation[] annotations) {
    return false;
  }

  default void deactivateMocks(List<Class<?>> type) {
  }

  default void activateMocks(List<Class<?>> type) {
  }

  /**
   * Wraps the type in a one-element mutable list and delegates, so overriding the list overload
   * also changes this one.
   */
  default void deactivateMocks(Class<?> type) {
    deactivateMocks(new ArrayList<Class<?>>(Collections.singleton(type)));
  }

  default void activateMocks(Class<?> type) {
    activateMocks(new ArrayList<Class<?>>(Collections.singleton(type)));
  }

  /**
   * This default does not call the two single replacers below, so overriding only those leaves
   * this method a no-op.
   */
  default void replaceFactoryCreators(Class<?> classType, MockBeanCreator mockBeanCreator,
                                      ExistingBeanCreator beanCreator) {
  }

  default void replaceFactoryMockCreator(Class<?> classType, MockBeanCreator mockBeanCreator) {
  }

  default void replaceFactoryBeanCreator(Class<?> classType, ExistingBeanCreator beanCreator) {
  }
}
