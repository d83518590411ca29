package com.zalviren.spring.isolation.framework.mocks;

import com.zalviren.fuzztest.shared.proxy.ExistingBeanCreator;
import com.zalviren.fuzztest.shared.proxy.MockBeanCreator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Optional;

public class MockFactoryCore {

	// these maps track factories by bean type and by bean name
	private final HashMap<Class<?>, MockBeanFactory> factoriesByType = new HashMap<>();
	private final HashMap<String, MockBeanFactory> factoriesByBeanName = new HashMap<>();
	
	public Collection<MockBeanFactory> getFactories()
	{
		// Returns a live view of the by-type map, so factories registered only by name are not
		// included.
		return this.factoriesByType.values();
	}
	
	
	public void replaceCreators(Class<?> clazz, Optional<MockBeanCreator> mockCreator, Optional<ExistingBeanCreator> beanCreator )
	{
		// Does nothing when no factory is registered for the type. An empty Optional leaves that
		// creator unchanged.
		MockBeanFactory fact = this.factoriesByType.getOrDefault(clazz, null);
		if (fact != null)
		{
			mockCreator.ifPresent(fact::setMockCreator);
			beanCreator.ifPresent(fact::setBeanCreator);
		}
	}
	
	
	public void addFactory(String beanName, MockBeanFactory factory) {
		// A second factory under an existing name is ignored, and so is its type entry if that
		// type is already taken.
		factoriesByBeanName.putIfAbsent(beanName, factory);
		Class<?> beanType = factory.getBeanType();
		if (beanType != null) {
			factoriesByType.putIfAbsent(beanType, factory);
		}
	}

	/*
	 * Returns a previously created bean factory for the provided type.
	 */
	public MockBeanFactory getBeanFactory(Class<?> beanType) {
		return factoriesByType.getOrDefault(beanType, null);
	}
	/*
	 * Returns a previously created bean factory for the provided name.
	 */
	public MockBeanFactory getBeanFactory(String beanName) {
		return factoriesByBeanName.getOrDefault(beanName, null);
	}
	/**
	 * Returns true if we already have a factory for provided bean name.
	 */
	public boolean hasBeanFactory(String beanName) {
		return factoriesByBeanName.containsKey(beanName);
	}

	/**
	 * Returns either a mock bean or an existing bean.
	 * Returns null if no factory found for this bean name.
	 */
	public Object getMockOrBean(String beanName) {
		// Each call delegates to the factory, so whether the result is a new object depends on its
		// creators.
		MockBeanFactory fact = factoriesByBeanName.getOrDefault(beanName, null);
		if (fact != null) {
			return fact.create();
		}
		else
			return null;
	}
}
