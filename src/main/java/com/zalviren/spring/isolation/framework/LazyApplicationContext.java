package com.zalviren.spring.isolation.framework;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

public class LazyApplicationContext extends AnnotationConfigApplicationContext {

    public LazyApplicationContext() {
        // All bean creation in this context goes through the LazyBeanFactory.
        super(new LazyBeanFactory());
    }

    /**
     * Registers a ResilientLifecycleProcessor under Spring's lifecycle processor name before
     * calling super. Super then finds this local bean and uses it instead of creating a
     * DefaultLifecycleProcessor. A processor the application defines never reaches the
     * LazyBeanFactory, so this one is always installed.
     */
    protected void initLifecycleProcessor() {
        ConfigurableListableBeanFactory beanFactory = getBeanFactory();
        if (!beanFactory.containsLocalBean(LIFECYCLE_PROCESSOR_BEAN_NAME)) {
            ResilientLifecycleProcessor defaultProcessor = new ResilientLifecycleProcessor();
            defaultProcessor.setBeanFactory(beanFactory);
            beanFactory.registerSingleton(LIFECYCLE_PROCESSOR_BEAN_NAME, defaultProcessor);
        }
        super.initLifecycleProcessor();
    }

    public void setEnvironment(ConfigurableEnvironment environment) {
        // The environment we hook into spring requires a reference to this context to be passed back.
        if (environment instanceof LazyEnvironment) {
            LazyEnvironment lazyEnv = (LazyEnvironment) environment;
            lazyEnv.updateContext(this);
        }
        super.setEnvironment(environment);
    }
}
