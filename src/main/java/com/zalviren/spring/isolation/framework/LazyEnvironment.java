package com.zalviren.spring.isolation.framework;

import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.StandardEnvironment;

/**
 * A version of the StandardEnvironment that, when a Spring ClassLoader has been set,
 * makes it the bean ClassLoader of the context it is applied to. Unresolvable nested
 * placeholders are ignored.
 */
public class LazyEnvironment extends StandardEnvironment {
	
	private ClassLoader springClassLoader;
	
	public LazyEnvironment() {
		super();
		// Placeholders that cannot be resolved inside property values are left as they are instead
		// of throwing.
		setIgnoreUnresolvableNestedPlaceholders(true);
	}
	
	public ClassLoader getSpringClassLoader(){
  	return springClassLoader;
  }

	public void setSpringClassLoader(ClassLoader loader) {
		springClassLoader = loader;
  }
	
	/**
	 * With no class loader set, the context's bean class loader is left untouched.
	 */
	public void updateContext(GenericApplicationContext context) {
  	if (this.getSpringClassLoader() != null) {
  		context.getBeanFactory().setBeanClassLoader(this.getSpringClassLoader());
  	}
  }

}
