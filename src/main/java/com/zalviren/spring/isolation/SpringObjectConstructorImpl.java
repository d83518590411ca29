/*
 * Wraps one ComponentLoader that holds the Spring context. Nearly every method reads that context
 * through getAppropriateSpringContext and answers null, false or an empty list when it is absent.
 * Mock switching and creator replacement go through lazyBeanFactory, so they do nothing unless the
 * context's bean factory is a LazyBeanFactory. Controller introspection relies on Spring's
 * merged-annotation lookup, and executeMockHttpResponse builds a standalone MockMvc on the
 * controller bean to perform a request. Entity and repository descriptions wrap the given
 * reflection objects in the returns classes.
 */
package com.zalviren.spring.isolation;

import com.zalviren.fuzztest.shared.proxy.ExistingBeanCreator;
import com.zalviren.fuzztest.shared.proxy.LoggerProxy;
import com.zalviren.fuzztest.shared.proxy.MockBeanCreator;
import com.zalviren.fuzztest.shared.proxy.ReverseProxy;
import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;
import com.zalviren.fuzztest.shared.proxy.returns.ControllerMethodParam;
import com.zalviren.fuzztest.shared.proxy.returns.ControllerRequestMapping;
import com.zalviren.fuzztest.shared.proxy.returns.DataRepository;
import com.zalviren.fuzztest.shared.proxy.returns.DataRepositoryMethod;
import com.zalviren.fuzztest.shared.proxy.returns.PersistentEntity;
import com.zalviren.spring.isolation.framework.LazyBeanFactory;
import com.zalviren.spring.isolation.framework.mocks.MockBeanFactory;
import com.zalviren.spring.isolation.returns.ControllerMethodParamImpl;
import com.zalviren.spring.isolation.returns.ControllerRequestMappingImpl;
import com.zalviren.spring.isolation.returns.DataRepositoryImpl;
import com.zalviren.spring.isolation.returns.DataRepositoryMethodImpl;
import com.zalviren.spring.isolation.returns.PersistentEntityImpl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ValueConstants;
import org.springframework.web.servlet.mvc.method.annotation.MvcUriComponentsBuilder;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The class the host creates. It starts the application through a {@link ComponentLoader} and
 * answers the host from the started context and its {@link LazyBeanFactory}.
 */
public class SpringObjectConstructorImpl implements SpringObjectConstructor {
  private static final LoggerProxy logger = ReverseProxy.createLogger(SpringObjectConstructorImpl.class);

  /**
   * One loader per instance: setup tells it what to start from, and every later method reads the
   * context through it.
   */
  private final ComponentLoader componentLoader = new ComponentLoader();

  @Override
  public void setup(Class<?> springStartupClass) {
    componentLoader.setup(springStartupClass);
  }

  @Override
  public void setup(String springXmlFile) {
    componentLoader.setup(springXmlFile);
  }

  /**
   * True while there is no context: nothing was set up, or the startup failed.
   */
  @Override
  public boolean hasSpringFailedStartup() {
    return componentLoader.getAppropriateSpringContext() == null;
  }

  @Override
  public void primeSpringContext() {
    // The result is discarded; the call is made only for its effect on the loader.
    componentLoader.getAppropriateSpringContext();
  }

  /**
   * The context's LazyBeanFactory. Empty without a context, and for an XML context, whose bean
   * factory is Spring's own.
   */
  private Optional<LazyBeanFactory> lazyBeanFactory() {
    // Each step can turn the result empty: a null context, or a bean factory that is not a
    // LazyBeanFactory.
    return Optional.ofNullable(componentLoader.getAppropriateSpringContext())
        .map(ConfigurableApplicationContext::getBeanFactory)
        .filter(LazyBeanFactory.class::isInstance)
        .map(LazyBeanFactory.class::cast);
  }

  @Override
  public void resetMocks() {
    // Does nothing when lazyBeanFactory is empty.
    lazyBeanFactory().ifPresent(LazyBeanFactory::resetMocks);
  }

  @Override
  public List<Class<?>> getSpringBootControllerServices(Class<?> t) {
    // Same list as getBeanDependencies, so the services of a controller are whatever beans it
    // depends on.
    return getBeanDependencies(t);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T constructUsingSpring(Class<?> t) {
    ConfigurableApplicationContext context = componentLoader.getAppropriateSpringContext();
    // getIfUnique yields null when no bean, or more than one, matches. The unchecked cast means a
    // wrong T fails only at the caller's assignment.
    return context == null ? null : (T) context.getBeanProvider(t).getIfUnique();
  }

  @Override
  public boolean isSpringObject(Class<?> t) {
    ConfigurableApplicationContext context = componentLoader.getAppropriateSpringContext();
    // True when at least one bean name is registered for the type, subclasses and implementations
    // included.
    return context != null && context.getBeanNamesForType(t).length > 0;
  }

  /**
   * The types of the beans that the beans of the given type depend on: the type a dependency's
   * MockBeanFactory was registered with, even while it is a stub or a mock, else its bean type.
   */
  @Override
  public List<Class<?>> getBeanDependencies(Class<?> type) {
    List<Class<?>> dependencies = new ArrayList<>();
    ConfigurableApplicationContext context = componentLoader.getAppropriateSpringContext();
    if (context == null) {
      return dependencies;
    }
    ConfigurableListableBeanFactory beanFactory = context.getBeanFactory();
    // Looked up once, outside the loops, since it does not change per dependency.
    Optional<LazyBeanFactory> lazyBeanFactory = lazyBeanFactory();
    for (String beanName : context.getBeanNamesForType(type)) {
      // Each dependency name Spring recorded for the bean. Shared dependencies of several matching
      // beans are added once per bean, so the list may hold duplicates.
      for (String dependency : beanFactory.getDependenciesForBean(beanName)) {
        MockBeanFactory factory = lazyBeanFactory.map(lazy -> lazy.getMockBeanFactory(dependency)).orElse(null);
        // getType may return null for a bean whose type Spring cannot determine, and that null is
        // added as is.
        dependencies.add(factory != null ? factory.getBeanType() : beanFactory.getType(dependency));
      }
    }
    return dependencies;
  }

  /**
   * A @Controller, which includes a @RestController.
   */
  @Override
  public boolean isSpringBootController(Class<?> t) {
    // hasAnnotation also searches meta-annotations, which is how an annotation carrying
    // @Controller counts.
    return AnnotatedElementUtils.hasAnnotation(t, Controller.class);
  }

  /**
   * The class-level and method-level paths joined, and the first request method, GET when none is
   * given.
   */
  @Override
  public ControllerRequestMapping getSpringBootControllerRequestMapping(Executable executableType) {
    // Merged lookup makes @GetMapping and similar annotations appear as a @RequestMapping with
    // their method filled in. A handler without one gets null, which isSpringBootWebMethod and
    // executeMockHttpResponse treat as not a web method.
    RequestMapping methodMapping = AnnotatedElementUtils.findMergedAnnotation(executableType, RequestMapping.class);
    if (methodMapping == null) {
      return null;
    }
    RequestMapping classMapping =
        AnnotatedElementUtils.findMergedAnnotation(executableType.getDeclaringClass(), RequestMapping.class);
    // AntPathMatcher joins the two paths: "/books" and "/{id}" give "/books/{id}", and an empty
    // class path leaves the method path unchanged.
    String path = new AntPathMatcher().combine(firstPath(classMapping), firstPath(methodMapping));
    // Only the first method counts; @GetMapping gives ["GET"], so the result is GET.
    String requestMethod = methodMapping.method().length == 0 ? "GET" : methodMapping.method()[0].name();
    return new ControllerRequestMappingImpl(path, requestMethod);
  }

  private String firstPath(RequestMapping mapping) {
    // Only the first of several paths is used; a missing mapping or one without paths gives "".
    return mapping == null || mapping.path().length == 0 ? "" : mapping.path()[0];
  }

  @Override
  public boolean isSpringBootWebMethod(Class<?> t, Executable handler) {
    return isSpringBootController(t) && getSpringBootControllerRequestMapping(handler) != null;
  }

  /**
   * A MockMvc for the controller bean that Spring built, so it holds whatever mocks are active.
   */
  @Override
  public Object buildMockMvc(Class<?> type) {
    Object controller = constructUsingSpring(type);
    // standaloneSetup on the Spring-built instance, so the request runs against that bean and its
    // injected dependencies.
    return controller == null ? null : MockMvcBuilders.standaloneSetup(controller).build();
  }

  /**
   * Performs the handler's request with its path variables and request parameters taken from the
   * arguments, and returns the ResultActions; null when it cannot be performed.
   */
  @Override
  public Object executeMockHttpResponse(Class<?> definedClass, Executable handler, Object[] arguments) {
    MockMvc mockMvc = (MockMvc) buildMockMvc(definedClass);
    ControllerRequestMapping mapping = getSpringBootControllerRequestMapping(handler);
    // Both checks come after the MockMvc is built; either null ends the call with null.
    if (mockMvc == null || mapping == null) {
      return null;
    }
    try {
      // fromMethod expands path variables and adds request parameters from the arguments, by their
      // position. With no base URL the result is a bare path, for example show with 7 gives
      // "/books/7".
      URI uri = URI.create(MvcUriComponentsBuilder
          .fromMethod(UriComponentsBuilder.newInstance(), definedClass, (Method) handler, arguments)
          .toUriString());
      // The method name from the mapping becomes Spring's HttpMethod, so a GET mapping performs a
      // GET.
      return mockMvc.perform(MockMvcRequestBuilders.request(HttpMethod.valueOf(mapping.getRequestMethod()), uri));
    } catch (Exception e) {
      // Passing the exception as the last argument logs it as the throwable. Any failure, in
      // building the URI or performing the request, ends here with null.
      logger.debug("Request to {} failed.", handler, e);
      return null;
    }
  }

  /**
   * The name and default value of each @RequestParam of the handler.
   */
  @Override
  public List<ControllerMethodParam> getControllerMethodParameterNamesAndDefaultValues(Executable handler) {
    List<ControllerMethodParam> params = new ArrayList<>();
    for (Parameter parameter : handler.getParameters()) {
      RequestParam requestParam = AnnotatedElementUtils.findMergedAnnotation(parameter, RequestParam.class);
      if (requestParam != null) {
        // The merged annotation folds value into name. An empty name falls back to the reflective
        // parameter name, which is the declared name only when the class was compiled with
        // parameter names.
        String name = requestParam.name().isEmpty() ? parameter.getName() : requestParam.name();
        params.add(new ControllerMethodParamImpl(name, defaultValueOrNull(requestParam.defaultValue())));
      }
    }
    return params;
  }

  private String defaultValueOrNull(String defaultValue) {
    // DEFAULT_NONE is Spring's marker for no default. search's "all" is kept, while a parameter
    // without defaultValue gives null.
    return ValueConstants.DEFAULT_NONE.equals(defaultValue) ? null : defaultValue;
  }

  @Override
  public boolean isSpringEntityClass(Class<?> type) {
    // False when the Optional from IsolatedTypesImpl is empty.
    return new IsolatedTypesImpl().Entity().map(type::isAnnotationPresent).orElse(false);
  }

  @Override
  public PersistentEntity getSpringEntityInfo(Class<?> type) {
    // A new description on each call, built from the type alone.
    return new PersistentEntityImpl(type);
  }

  @Override
  public DataRepository buildDataRepository(Class<?> repositoryType, Class<?> keyType, Class<?> primaryKeyType,
                                            Collection<Executable> methodsToMock) {
    Map<Executable, DataRepositoryMethod> methods = new HashMap<>();
    for (Executable method : methodsToMock) {
      // One entry per requested method, keyed by the Executable; a method listed twice keeps one
      // entry, and methods not listed are left out.
      methods.put(method, new DataRepositoryMethodImpl(method));
    }
    return new DataRepositoryImpl(repositoryType, keyType, primaryKeyType, methods);
  }

  /**
   * What the parameter's binding annotation says: its required flag, and for request parameters
   * and headers also whether it has a default value.
   */
  @Override
  public boolean isRequiredControllerParameter(Class<?> parameterType, Annotation[] annotations) {
    // The first binding annotation found decides the answer. A parameter with none of the four
    // annotations is not required, and parameterType is not consulted.
    for (Annotation annotation : annotations) {
      if (annotation instanceof PathVariable) {
        return ((PathVariable) annotation).required();
      } else if (annotation instanceof RequestParam) {
        RequestParam requestParam = (RequestParam) annotation;
        // A default value makes the parameter optional: @RequestParam(name = "q", defaultValue =
        // "all") is required by flag but gives false.
        return requestParam.required() && defaultValueOrNull(requestParam.defaultValue()) == null;
      } else if (annotation instanceof RequestHeader) {
        RequestHeader requestHeader = (RequestHeader) annotation;
        return requestHeader.required() && defaultValueOrNull(requestHeader.defaultValue()) == null;
      } else if (annotation instanceof RequestBody) {
        return ((RequestBody) annotation).required();
      }
    }
    return false;
  }

  @Override
  public void deactivateMocks(List<Class<?>> type) {
    // Does nothing when lazyBeanFactory is empty.
    lazyBeanFactory().ifPresent(factory -> factory.deactivateMocks(type));
  }

  @Override
  public void activateMocks(List<Class<?>> type) {
    lazyBeanFactory().ifPresent(factory -> factory.activateMocks(type));
  }

  @Override
  public void replaceFactoryCreators(Class<?> classType, MockBeanCreator mockBeanCreator,
                                     ExistingBeanCreator beanCreator) {
    // Null creators become empty Optionals before they reach the factory; the call does nothing
    // when lazyBeanFactory is empty.
    lazyBeanFactory().ifPresent(factory ->
        factory.replaceCreators(classType, Optional.ofNullable(mockBeanCreator), Optional.ofNullable(beanCreator)));
  }

  @Override
  public void replaceFactoryMockCreator(Class<?> classType, MockBeanCreator mockBeanCreator) {
    // Passes null for the bean creator, so only the mock creator is given.
    replaceFactoryCreators(classType, mockBeanCreator, null);
  }

  @Override
  public void replaceFactoryBeanCreator(Class<?> classType, ExistingBeanCreator beanCreator) {
    // Passes null for the mock creator, so only the bean creator is given.
    replaceFactoryCreators(classType, null, beanCreator);
  }
}
