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
     * Applies the context initializers. If applying them all at once fails, each initializer is applied
     * individually and its failures are only logged.
     * @param context The application context that we will be applying the initializers to.
     */
    @Override
    protected void applyInitializers(ConfigurableApplicationContext context) {

        try {
            // When this fails, every initializer is run again below, including any that had
            // already succeeded, so some may run twice.
            super.applyInitializers(context);
        } catch (Exception | Error ignored) {
            logger.debug("Error in attempting to apply blanket initializers. " +
                    "Switching to individual loading.");
            // Each initializer's failure is only logged, and the remaining initializers still run.
            for (ApplicationContextInitializer initalizer: getInitializers())
            {
                try {
                    initalizer.initialize(context);
                } catch (Exception | Error e) {
                    logger.debug("Error loading initializer. ", e);
                }
            }
        }
    }
}
