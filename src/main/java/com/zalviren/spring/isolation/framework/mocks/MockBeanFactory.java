package com.zalviren.spring.isolation.framework.mocks;

import com.zalviren.fuzztest.shared.proxy.ExistingBeanCreator;
import com.zalviren.fuzztest.shared.proxy.MockBeanCreator;
import com.zalviren.spring.isolation.framework.LazyBeanFactory;

import java.util.function.Supplier;

/*
 * Stands behind one bean: while active it hands out the bean's mock, otherwise the real bean.
 */
public class MockBeanFactory {

	private String beanName;
	private Class<?> beanType;
	private MockBeanCreator mockCreator;
	private ExistingBeanCreator beanCreator;
	private boolean active = false;
	// Names of the beans the real bean depends on, as first recorded when it was created
	private String[] beanDependencies;

	public String getBeanName() {
		return beanName;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	public Class<?> getBeanType() {
		return beanType;
	}

	public void setBeanType(Class<?> beanType) {
		this.beanType = beanType;
	}

	public void setMockCreator(MockBeanCreator mockCreator) {
		this.mockCreator = mockCreator;
	}

	public void setBeanCreator(ExistingBeanCreator beanCreator) {
		this.beanCreator = beanCreator;
	}

	public void activate() {
		active = true;
	}

	public void deactivate() {
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	/*
	 * The mock creator serves while active, the bean creator while not; a missing creator falls
	 * back to the other one.
	 */
	private boolean usesMockCreator() {
		return active ? mockCreator != null || beanCreator == null : beanCreator == null;
	}

	/**
	 * Returns the mock or the real bean for the current mode, or a NullBean when there is no
	 * creator at all.
	 */
	public Object create() {
		if (usesMockCreator()) {
			return mockCreator != null ? mockCreator.create() : LazyBeanFactory.getNullBean();
		}
		return beanCreator.create();
	}

	/**
	 * Whether the creator of the current mode returns one instance for every call.
	 */
	public boolean isCurrentlySingleton() {
		if (usesMockCreator()) {
			return mockCreator != null && mockCreator.isSingleton();
		}
		return beanCreator.isSingleton();
	}

	/*
	 * Keeps the first record; later calls do not run the supplier.
	 */
	public void setDependenciesIfAbsent(Supplier<String[]> dependencies) {
		if (beanDependencies == null) {
			beanDependencies = dependencies.get();
		}
	}

	/**
	 * The recorded dependencies, or none when the real bean has not been created yet.
	 */
	public String[] getBeanDependencies() {
		return beanDependencies == null ? new String[0] : beanDependencies;
	}
}
