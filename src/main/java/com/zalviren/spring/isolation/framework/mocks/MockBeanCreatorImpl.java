package com.zalviren.spring.isolation.framework.mocks;

import com.zalviren.fuzztest.shared.proxy.MockBeanCreator;
import com.zalviren.spring.isolation.framework.LazyBeanFactory;

/*
 * Creates mocks for injection into class under test, replacing real beans (or creating them if not already created)
 */
public class MockBeanCreatorImpl implements MockBeanCreator {

	private final Class<?> mockType;
	private Object mockObject;
	
	public MockBeanCreatorImpl(Class<?> mockType) {
		this.mockType = mockType;
	}
	
	@Override
	public Object create() {
		try {
			if (mockObject == null) {
				// The stub is cached on first success so every call returns the same instance, as
				// isSingleton promises. On failure nothing is cached, so a later call tries again.
				mockObject = MockUtils.createStub(mockType);
			}
			return mockObject;
		} catch (Exception ex) {
			// Any exception from stub creation yields LazyBeanFactory.getNullBean() rather than
			// propagating to the caller.
			return LazyBeanFactory.getNullBean();
		}
	}

	@Override
	public boolean isSingleton() {
		// must return same mock instance every time create is called
		return true;
	}
}
