package com.zalviren.spring.isolation.framework;

import com.zalviren.fuzztest.shared.proxy.LoggerProxy;
import com.zalviren.fuzztest.shared.proxy.ReverseProxy;

import org.springframework.context.support.DefaultLifecycleProcessor;

/**
 * Lifecycle processor that catches the errors Spring throws while starting, stopping, refreshing or closing
 * beans, so the application can continue with the non-broken services.
 */
public class ResilientLifecycleProcessor extends DefaultLifecycleProcessor {
    /**
     * Logs under the ResilientSpringApplication class name.
     */
    private static final LoggerProxy logger = ReverseProxy.createLogger(ResilientSpringApplication.class);
    /**
     * Catches Errors as well. A failure part way through leaves the remaining lifecycle beans of
     * that call unstarted, and the context carries on.
     */
    public void start() {
        try {
            super.start();
        } catch (Exception | Error e) {
            logger.debug("Unable to start beans.", e);
        }
    }

    public void stop() {
        // Silently fails
        try {
            super.stop();
        } catch (Exception | Error e) {
            // swallow this exception
        }
    }

    public void onRefresh() {
        try {
            super.onRefresh();
        } catch (Exception | Error e) {
            logger.debug("Unable to refresh beans.", e);
        }
    }

    public void onClose() {
        try {
            super.onClose();
        } catch (Exception | Error e) {
            // swallow this exception
        }
    }
}
