/*
 * Lets code outside the bean factory build a bean's real instance on demand, by handing the bean's
 * name and its definition to a LazyBeanFactory each time create is called.
 */
package com.zalviren.spring.isolation.framework.mocks;

import com.zalviren.fuzztest.shared.proxy.ExistingBeanCreator;
import com.zalviren.spring.isolation.framework.LazyBeanFactory;

import org.springframework.beans.factory.config.BeanDefinition;

/*
 * Creates the real bean the way Spring would, bypassing the bean's MockBeanFactory.
 */
public class ExistingBeanCreatorImpl implements ExistingBeanCreator {

	private final String beanName;
	private final BeanDefinition definition;
	private final LazyBeanFactory factory;

	public ExistingBeanCreatorImpl(String beanName, BeanDefinition definition, LazyBeanFactory factory) {
		this.beanName = beanName;
		this.definition = definition;
		this.factory = factory;
	}

	@Override
	public Object create() {
		// The stored definition is merged through the factory first, so settings inherited from a
		// parent definition apply; the third argument is passed as null.
		return factory.createBeanLikeSpring(beanName, factory.getMergedBeanDefinition(beanName, definition), null);
	}

	@Override
	public boolean isSingleton() {
		// Read from the unmerged definition held here, not the merged one that create uses.
		return definition.isSingleton();
	}
}
