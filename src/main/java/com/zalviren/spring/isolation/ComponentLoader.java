package com.zalviren.spring.isolation;

import com.zalviren.fuzztest.shared.proxy.LoggerProxy;
import com.zalviren.fuzztest.shared.proxy.ReverseProxy;
import com.zalviren.fuzztest.shared.proxy.UserCodeIOCaptureHandle;
import com.zalviren.spring.isolation.framework.LazyApplicationContext;
import com.zalviren.spring.isolation.framework.LazyEnvironment;
import com.zalviren.spring.isolation.framework.LazyWebApplicationContext;
import com.zalviren.spring.isolation.framework.ResilientSpringApplication;

import java.util.Properties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.io.DefaultResourceLoader;

/**
 * The root of our Spring isolated ClassLoader. The framework classes are in the {@link
 * com.zalviren.spring.isolation.framework} package, these are Spring proxies outside core packages
 * so can be loaded independently of the component loaded. Similarly, the support classes for the
 * Spring framework proxies are in {@link com.zalviren.spring.isolation}.
 *
 * <p>The ComponentLoader is used to run a Spring {@link
 * org.springframework.boot.SpringApplication.run} and load all framework classes from the
 * component's <code>WEB_INF</code> directory. This will ensure that the application can be run with
 * minimal isolation from the system level services and components.
 *
 * <p>The {@link ClassLoader} used to load this class is expected to be a {@link
 * ComponentClassLoader} that provides isolation of component classes. The {@link ComponentLoader}
 * carefully calls out to perform the {@link ClassLoader.getResource} of underlying framework
 * resources.
 *
 * <p>Main run entrypoint: org.springframework.boot.SpringApplication run
 */
public class ComponentLoader {

  /**
   * The default {@link LoggerProxy} for this class. Note, we need to use a {@link LoggerProxy} so
   * that this logger call will be passed to our {@link UserCodeIOCaptureHandle} in {@link
   * buildSpringContext}
   */
  private static final LoggerProxy logger = ReverseProxy.createLogger(ComponentLoader.class);

  /** When {@link setup()} completes successfully we become immutable. */
  private boolean isSetUp = false;

  /**
   * A {@link ComponentClassLoader} that uses {@link ComponentLoader.getClass().getClassLoader()} as
   * its parent contains Spring Boot framework classes. Typically, in our case this will be the
   * instance of {@link IsolatingClassLoader} (parent loader) for the call to {@link
   * ComponentLoader.getClass().getClassLoader()}.
   */
  private ClassLoader springLoader;

  /** Indicates if this instance already failed to start up. */
  private boolean failedStartup = false;

  /**
   * A cached copy of the loaded configuration instance. Note, there may be many such object ready
   * to use (e.g. Web, Jpa, etc)
   */
  private ConfigurableApplicationContext loadedApplicationContext;

  /**
   * A {@link Class} object that represents the Spring Boot main. This is associated with the
   * <code>@SpringBootApplication</code> of the project -- **not necessarily** the same as the one
   * loaded in {@link ComponentClassLoader}.
   */
  private Class<?> primaryApplicationClass;

  /**
   * Is XML based Spring Framework loader helps to read the location of the configuration using
   * annotation <code>@ContextConfiguration</code>
   */
  private String xmlConfiguration;

  /**
   * Web application type is either Servlet or Reactive, this id NULL if there is no web context -
   * not required or not initialized
   */
  private WebApplicationType webApplicationType = null;

  public ClassLoader getSpringLoader() {
    return springLoader;
  }

  /** Create a ComponentLoader that uses the class loader of this class to load framework resources. */
  public ComponentLoader() {
    // This default will resolve to the parent ClassLoader for
    // IsolatingClassLoader, which is the Spring Framework library.
    // Note, this could also be a custom ClassLoader that can
    // resolve JAR contents more appropriately.
    springLoader = this.getClass().getClassLoader();
  }

  /**
   * Create a ComponentLoader that will use a given class loader to load framework resources from.
   *
   * @param springLoader The class loader used by the framework code.
   */
  public ComponentLoader(ClassLoader springLoader) {
    this.springLoader = springLoader;
  }

  /**
   * Set up the ComponentLoader with the component class that has the <code>
   * SpringBootApplication</code> meta-annotation.
   *
   * @param classToLoad The class that has the <code>@SpringBootApplication</code>
   */
  public void setup(Class<?> classToLoad) {
    // Either setup overload sets isSetUp, so after one succeeds every later call to either
    // overload is ignored and the first configuration is kept.
    if (isSetUp) {
      logger.debug("This ComponentLoader has already been set up; ignoring call to setup method.");
      return;
    }
    // The class is stored before any check, so a null argument leaves the loader not set up and a
    // later setup call can still configure it.
    primaryApplicationClass = classToLoad;
    if (hasBootApplicationClass()) {
      logger.debug("Spring application class: " + primaryApplicationClass.getName());
      // We cannot allow the component to have the same package name as ourselves,
      // since we will try to LinkageCatch any classes with the same root package
      // prefix as ourselves.
      String componentPackageName = primaryApplicationClass.getPackage().getName();
      String ourPackage = ComponentLoader.class.getPackage().getName();
      // The test compares whole package names: our own package and its parents, such as
      // "com.zalviren", are rejected, while "com.zal" is not. The class is cleared and
      // isSetUp remains false, so no context is started for it.
      if ((ourPackage + ".").startsWith(componentPackageName + ".")) {
        primaryApplicationClass = null;
        throw new IllegalArgumentException(
            "Package name \""
                + componentPackageName
                + "\" is invalid. Cannot be a prefix of: \""
                + ourPackage
                + "\".");
      }
      isSetUp = true;
    }
  }

  /**
   * Set up the ComponentLoader with the component class that XML configuration as provided by @
   * ContextConfiguration annotation.
   *
   * @param xmlClassConfig The XML configuration (e.g components.xml) that could be on classpath
   */
  public void setup(String xmlClassConfig) {
    if (isSetUp) {
      logger.debug("This ComponentLoader has already been set up; ignoring call to setup method.");
      return;
    }
    xmlConfiguration = xmlClassConfig;
    // Null or empty configuration leaves the loader not set up, so a later setup call may still
    // succeed.
    if (hasXmlConfig()) {
      logger.debug("Spring main XML config: " + xmlConfiguration);
      isSetUp = true;
    }
  }

  /**
   * Does this ComponentLoader have a class that has the <code>@SpringBootConfiguration</code>
   * annotation. This means that we can configure the class and execute it to get the appropriate
   * {@link ConfigurableApplicationContext}.
   *
   * @return True if the class to load has been set, false otherwise.
   */
  public boolean hasBootApplicationClass() {
    // Avoid accessing the ClassLoader to determine if the
    // start-up class has a @SpringBootConfiguration so that
    // we can still ask the question if the loader failed.
    // The ClassLoader is used when actually searching for
    // resources and may fail to resolve classes that have
    // not yet been loaded into the system classpath. In most
    // other use cases we accept that component resources will
    // be loaded as they are needed (rather than all up-front).
    return (primaryApplicationClass != null);
  }

  /**
   * Get the ComponentLoader failed to load the Component. Note, this may have happened because we
   * failed to resolve known application type configuration under a lazy loading mechanism.
   *
   * @return True if the component failed to load.
   */
  public boolean hasFailedStartup() {
    return failedStartup;
  }

  /**
   * Check whether the Spring framework configuration class is loaded using the XML configuration.
   *
   * @return True if Spring loads configuration using XML based configuration (non default spring
   *     config)
   */
  public boolean hasXmlConfig() {
    // An empty string counts as no XML configuration, the same as null.
    return (xmlConfiguration != null && !xmlConfiguration.isEmpty());
  }

  /**
   * Set the Web layer application type of a Spring MVC application.
   *
   * @param type The web application type SERVLET for non-reactive app or REACTIVE for reactive app
   */
  public void setWebApplicationType(WebApplicationType type) {
    webApplicationType = type;
  }

  /**
   * Get an appropriate {@link ApplicationContext}. This will depend on the the context needed;
   * i.e., do web, JPA properties require the instantiation of a {@link SpringApplication} that is
   * preconfigured with the appropriate {@link Environment}.
   *
   * @return A new Spring {@link ApplicationContext} for the given call. The return may be null if
   *     we fail to locate the entry point for an application class {@link SpringBootConfiguration}
   *     we also return null if neither an application class nor an XML configuration was set up.
   */
  private ConfigurableApplicationContext buildSpringContext() {
    // The boot class is checked first, so it wins when both a class and an XML configuration have
    // been stored.
    if (hasBootApplicationClass()) {
      return buildSpringContextFromBootApplicationClass();
    } else if (hasXmlConfig()) {
      return buildSpringContextFromXmlConfiguration();
    }
    // OK, we didn't find a build path for our Spring Boot Application.
    // This means that we won't be able to generate MVC controller tests
    // or tests from BaseRepository methods cannot be loaded.
    return null;
  }

  /**
   * Construct a configuration instance for the main @SpringBootConfiguration annotated class that
   * was specified for the {@link ComponentLoader}. It may return null if the initialization phase
   * of this class failed.
   *
   * @return a new Spring framework context (configuration)
   */
  private ConfigurableApplicationContext buildSpringContextFromBootApplicationClass() {
    try {
      DefaultResourceLoader resourceLoader = new DefaultResourceLoader();
      // Resources for the application are resolved through the framework loader rather than
      // through the caller's loader.
      resourceLoader.setClassLoader(springLoader);
      final SpringApplication application =
          new ResilientSpringApplication(resourceLoader, primaryApplicationClass);
      application.setMainApplicationClass(primaryApplicationClass);
      logger.debug("Preemptively disabling Spring Cloud Config while loading context");
      Properties additionalProperties = new Properties();
      // TODO: make this property name a constant
      additionalProperties.setProperty("spring.cloud.config.enabled", "false");
      final LazyEnvironment env = new LazyEnvironment();
      env.setSpringClassLoader(springLoader);
      // addFirst gives this source the highest precedence, so the disabled Spring Cloud Config
      // flag overrides any value in the application's own configuration files.
      env.getPropertySources().addFirst(new PropertiesPropertySource("dcover", additionalProperties));
      application.setEnvironment(env);
      // When no type was set, SpringApplication keeps the type it deduced itself, and the context
      // class chosen below follows that deduced type.
      if (webApplicationType != null) {
        application.setWebApplicationType(webApplicationType);
      }

      // Servlet and reactive applications get a web-aware context, all others a plain one.
      if (application.getWebApplicationType().equals(WebApplicationType.SERVLET)
          || application.getWebApplicationType().equals(WebApplicationType.REACTIVE)) {
        application.setApplicationContextClass(LazyWebApplicationContext.class);
      } else {
        application.setApplicationContextClass(LazyApplicationContext.class);
      }

      logger.info(
          "Executing the Spring Boot application to determine configuration, this may take a few moments...");
      final ConfigurableApplicationContext context;
      // User-code output during run is routed through the capture handle. The handle is closed
      // even when run throws.
      try (UserCodeIOCaptureHandle ignored = ReverseProxy.captureUserCodeIO()) {
        context = application.run();
      }
      logger.info("Spring configuration loaded successfully.");
      return context;

    } catch (LinkageError | RuntimeException fatalError) {
      // Note, some activities may cause an exception to be thrown.
      logger.warn(
          "Attempt to load the Spring Boot application has failed, we may not be able to generate tests for methods invoked by Spring.",
          fatalError);
      // Once this flag is set, getAppropriateSpringContext never tries again. Only LinkageError
      // and RuntimeException are caught here; any other Error reaches the caller and leaves the
      // flag unset.
      failedStartup = true;
    }
    return null;
  }

  /**
   * Construct a configuration instance for the XML configured class As in the case of {@link
   * com.zalviren.spring.isolation.ComponentLoader#buildSpringContextFromBootApplicationClass}
   *
   * @return a new Spring framework context (custom configuration)
   */
  private ConfigurableApplicationContext buildSpringContextFromXmlConfiguration() {
    try {
      // No resource loader is passed here. Classes resolve through the thread context loader,
      // which getAppropriateSpringContext sets to springLoader before calling this.
      return new ClassPathXmlApplicationContext(xmlConfiguration);
    } catch (LinkageError | RuntimeException fatalError) {
      logger.warn(
          "Attempt to load the Spring Boot application has failed, we may not be able to generate tests for methods invoked by Spring.",
          fatalError);
      // As with the boot path, a failure here blocks any later retry.
      failedStartup = true;
    }
    return null;
  }

  /**
   * Get or construct the {@link ConfigurableApplicationContext} for a given component make based
   * on the classes on the classpath. The {@link ComponentLoader} should have been loaded by a
   * {@link ClassLoader} that contains all resources from the framework (in a {@link URLClassLoader}
   * or otherwise). The {@link ClassLoader} for the framework is defined at {@link
   * ComponentLoader.getClass().getClassLoader()}. Note, this method is not synchronized, so
   * concurrent callers may each build a context.
   *
   * <p>This method may return null when we cannot identify the main application class or XML
   * configuration to use during construction of the Spring Framework, or when startup failed.
   *
   * @return The {@link ConfigurableApplicationContext} for the given call. This may be specialized
   *     by the kind of application that the Spring Boot layer will use to execute this component.
   */
  public ConfigurableApplicationContext getAppropriateSpringContext() {
    // Only a non-null context is cached. A null result with no failure, meaning nothing was set
    // up, is rebuilt on every call, so a setup made later can still take effect.
    if (loadedApplicationContext == null && failedStartup == false) {
      final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
      // Framework code that loads classes through the thread context loader must see springLoader.
      // The finally block restores the caller's loader even if building throws an Error.
      Thread.currentThread().setContextClassLoader(springLoader);
      ConfigurableApplicationContext resolvedContext = null;
      try {
        resolvedContext = buildSpringContext();
      } finally {
        Thread.currentThread().setContextClassLoader(contextClassLoader);
      }
      loadedApplicationContext = resolvedContext;
      return resolvedContext;
    }
    return loadedApplicationContext;
  }
}
