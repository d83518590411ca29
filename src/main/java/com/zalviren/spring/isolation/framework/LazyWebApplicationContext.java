package com.zalviren.spring.isolation.framework;

import com.zalviren.fuzztest.shared.proxy.LoggerProxy;
import com.zalviren.fuzztest.shared.proxy.ReverseProxy;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.web.context.ConfigurableWebServerApplicationContext;
import org.springframework.boot.web.server.WebServer;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.web.context.support.GenericWebApplicationContext;

/** Custom web application context that extends the generic one provided by spring. It uses a LazyBeanFactory,
 *  an empty servlet context and an empty web server.
 */
public class LazyWebApplicationContext extends GenericWebApplicationContext
        implements ConfigurableWebServerApplicationContext {
    /**
     * Logs under the ResilientSpringApplication class name.
     */
    private static final LoggerProxy logger = ReverseProxy.createLogger(ResilientSpringApplication.class);

    public LazyWebApplicationContext() {
        super(new LazyBeanFactory());

        // Provide an empty servlet context; failing to load it is only logged.
        try {
            // Only a LinkageError is caught here; other exceptions from the servlet context still
            // fail the constructor.
            setServletContext(new EmptyServletContext());
        } catch (LinkageError ex) {
            logger.debug("Attempt to load an empty servlet has failed. ", ex);
        }
    }

    /** Passes this context back to a LazyEnvironment before setting it.
     * @param environment The input environment
     */
    @Override
    public void setEnvironment(ConfigurableEnvironment environment) {
        // The environment we hook into spring requires a reference to this context to be passed back.
        if (environment instanceof LazyEnvironment) {
            // The context is handed to the environment before super stores it.
            LazyEnvironment lazyEnv = (LazyEnvironment) environment;
            lazyEnv.updateContext(this);
        }
        super.setEnvironment(environment);
    }

    /**
     * Registers the ResilientLifecycleProcessor before Spring looks up its lifecycle processor, so
     * super adopts it. A processor the application defines never reaches the LazyBeanFactory,
     * so this one is always installed.
     */
    @Override
    protected void initLifecycleProcessor() {
        ConfigurableListableBeanFactory beanFactory = getBeanFactory();
        if (!beanFactory.containsLocalBean(LIFECYCLE_PROCESSOR_BEAN_NAME)) {
            ResilientLifecycleProcessor defaultProcessor = new ResilientLifecycleProcessor();
            defaultProcessor.setBeanFactory(beanFactory);
            beanFactory.registerSingleton(LIFECYCLE_PROCESSOR_BEAN_NAME, defaultProcessor);
        }
        super.initLifecycleProcessor();
    }

    /**************** Everything below this line is a dummy implementation of methods so we can include them  ************/

    public void setServerNamespace(String serverNamespace) {

    }

    public WebServer getWebServer() {
        // Returns a new instance on every call.
        return new EmptyWebServer();
    }

    public String getServerNamespace() {
        // Always "default"; setServerNamespace above discards its argument.
        return "default";
    }
}
