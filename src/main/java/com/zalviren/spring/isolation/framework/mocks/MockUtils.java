package com.zalviren.spring.isolation.framework.mocks;

import org.mockito.Mockito;
import org.mockito.internal.util.MockUtil;

public class MockUtils {

    /**
     * Static utility class, never instantiated.
     */
    private MockUtils() {
    }

    /**
     * Tests whether Mockito can mock the given type.
     *
     * @return {@code true} if the type can be mocked.
     */
    public static boolean isMockable(Class<?> targetType) {
		try {
			return MockUtil.typeMockabilityOf(targetType).mockable();
		}
		catch (LinkageError ignore) {
			// an incompatible Mockito version can cause LinkageError, so try
			// creating a stub to see whether mocking works anyway
			try {
				// Only Exception is caught here, so an Error thrown by this attempt propagates.
				createStub(targetType);
				return true;
			}
			catch (Exception ex) {
				return false;
			}
		}
    }

	/*
	 * Creates a stub-only mock of the given type, ignoring annotations.
	 */
	public static Object createStub(Class<?> mockType) {
		// stubOnly skips recording invocations, so the mock cannot be verified but uses less
		// memory.
		final Object mockObject = Mockito.mock(mockType, Mockito.withSettings()
						.withoutAnnotations()
						.stubOnly());
		// toString delegates to the real implementation
		Mockito.when(mockObject.toString()).thenCallRealMethod();
		return mockObject;
	}

}
