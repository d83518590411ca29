package com.zalviren.spring.isolation.framework;

import com.zalviren.fuzztest.shared.proxy.LoggerProxy;
import com.zalviren.fuzztest.shared.proxy.ReverseProxy;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ResourceLoader;

public class ResilientSpringApplication extends SpringApplication {
    public ResilientSpringApplication(Class<?>... primarySources) {
        // A null resource loader lets SpringApplication use its default.
        this(null, primarySources);
    }

    public ResilientSpringApplication(ResourceLoader resourceLoader, Class<?>... primarySources) {
        super(resourceLoader, primarySources);
    }

    private static final LoggerProxy logger = ReverseProxy.createLogger(ResilientSpringApplication.class);

    /**
     * Applies the context initializers one at a time, so each runs once. A failing initializer is
     * only logged, and the remaining initializers still run.
     * @param context The application context that we will be applying the initializers to.
     */
    @Override
    protected void applyInitializers(ConfigurableApplicationContext context) {

        for (ApplicationContextInitializer initializer: getInitializers())
        {
            try {
                initializer.initialize(context);
            } catch (Exception | Error e) {
                logger.debug("Error loading initializer. ", e);
            }
        }
    }
}
