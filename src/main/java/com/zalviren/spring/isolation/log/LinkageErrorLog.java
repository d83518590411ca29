/*
 * Records which class-and-method pairs have already reported a LinkageError, in one static set
 * shared across the process, so that repeated failures from the same place are logged at a quieter
 * level.
 */
package com.zalviren.spring.isolation.log;

import com.zalviren.fuzztest.shared.proxy.LoggerProxy;
import com.zalviren.fuzztest.shared.proxy.ReverseProxy;

import java.util.HashSet;
import java.util.Set;

/**
 * Logs the first LinkageError per class and method at debug level, and
 * subsequent ones at trace level.
 */
public class LinkageErrorLog {

	private static final LoggerProxy logger = ReverseProxy.createLogger(LinkageErrorLog.class);
	private static Set<String> occurred = new HashSet<>();
    private static final String logMessage = "{}: LinkageError occurred, seems we are depending on an incompatible version of a library. Degrading gracefully. All subsequent LinkageErrors will be logged on trace level.\n";

	public static void log(String simpleClassName, String methodName, LinkageError err) {
		// The key joins both names with a dot, so log("MockUtils", "isMockable", err) is tracked
		// as "MockUtils.isMockable".
		final String combinedName = simpleClassName + "." + methodName;
		if (occurred.contains(combinedName)) {
			logger.trace(logMessage, combinedName, err);
		} else {
			logger.debug(logMessage, combinedName, err);
			// The key is added only after the first debug message, so every later call with that
			// key takes the trace branch.
			occurred.add(combinedName);
		}
	}
}
