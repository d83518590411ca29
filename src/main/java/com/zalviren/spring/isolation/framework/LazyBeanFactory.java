package com.zalviren.spring.isolation.framework;

import com.zalviren.fuzztest.shared.proxy.ExistingBeanCreator;
import com.zalviren.fuzztest.shared.proxy.LoggerProxy;
import com.zalviren.fuzztest.shared.proxy.MockBeanCreator;
import com.zalviren.fuzztest.shared.proxy.ReverseProxy;
import com.zalviren.spring.isolation.framework.mocks.ExistingBeanCreatorImpl;
import com.zalviren.spring.isolation.framework.mocks.MockBeanCreatorImpl;
import com.zalviren.spring.isolation.framework.mocks.MockBeanFactory;
import com.zalviren.spring.isolation.framework.mocks.MockFactoryCore;
import com.zalviren.spring.isolation.framework.mocks.MockUtils;
import com.zalviren.spring.isolation.log.LinkageErrorLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.config.PlaceholderConfigurerSupport;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.AutowireCandidateResolver;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.ResolvableType;
import org.springframework.core.type.MethodMetadata;
import org.springframework.lang.Nullable;

/** This bean factory is the heart of the whole Isolation Flow.
 *
 *  It collects information about the beans that have been registered, using it to make mocks & stubs alongside
 *  dependency information, so it knows which beans have been mocked and can recreate singletons when that changes.
 *
 *  It makes mocks & stubs for what should be mocks & stubs, and instantiates/loads beans if not.
 *  */
@SuppressWarnings("unchecked")
public class LazyBeanFactory extends DefaultListableBeanFactory {

    /**
     * Name of a nested Spring class. It is compared with the definition's runtime class, so if
     * Spring renames it, the third lookup step finds nothing.
     */
    private static final String CONFIGURATION_CLASS_BEAN_DEFINITION =
            "org.springframework.context.annotation.ConfigurationClassBeanDefinitionReader$ConfigurationClassBeanDefinition";

    /** Class for temporarily changing the thread classloader */
    private static class ThreadClassLoaderReplacer implements AutoCloseable {
        /**
         * Stays null when the replacing loader was already current. close() then leaves the
         * context loader alone, so nested calls never reset it early.
         */
        private ClassLoader originalLoader;
        public ThreadClassLoaderReplacer(ClassLoader replacingLoader) {
            ClassLoader potentialLoader = Thread.currentThread().getContextClassLoader();
            if (potentialLoader != replacingLoader) {
                originalLoader = potentialLoader;
                Thread.currentThread().setContextClassLoader(replacingLoader);
            }
        }
        @Override
        public void close() {
            if (originalLoader != null) {
                Thread.currentThread().setContextClassLoader(originalLoader);
            }
        }
    }

    public LazyBeanFactory() {
        super();
        // The bean class loader is used for every class lookup below, and is installed as the
        // thread context loader in doGetBean and doCreateBean.
        setBeanClassLoader(LazyBeanFactory.class.getClassLoader());
        // Merged definitions are not cached, so each access merges them afresh.
        setCacheBeanMetadata(false);
    }

    private static final LoggerProxy logger = ReverseProxy.createLogger(LazyBeanFactory.class);

    private final MockFactoryCore factoryCore = new MockFactoryCore();

    /**
     * Gets BeanDefinition's associated bean class for a given BeanDefinition, the automatic detection techniques
     * are used here.
     *
     * For reference. A BeanDefinition can be loosely thought of as the Spring Framework's instructions on how to read
     * in beans from their respective sources (classes & configuration files etc) and process those beans.
     * @param beanDefinition input BeanDefinition
     * @return BeanDefinition's corresponding bean class, or null if it cannot be determined
     */
    private Class<?> getBeanDefinitionClass(BeanDefinition beanDefinition) {
        Class<?> beanClassType = null;
        if (beanDefinition instanceof AbstractBeanDefinition) {
            AbstractBeanDefinition rootBean = (AbstractBeanDefinition) beanDefinition;
            if (rootBean.hasBeanClass()) {
                beanClassType = rootBean.getBeanClass();
            }
        }
        if (beanClassType == null) {
            String beanClassName = beanDefinition.getBeanClassName();
            if (beanClassName != null) {
                try {
                    beanClassType = getBeanClassLoader().loadClass(beanClassName);
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        // Reached for factory-method definitions, which carry no bean class name.
        if (beanClassType == null) {
            try {
                Class<?> configurationClassBeanDefinition =
                        getBeanClassLoader().loadClass(CONFIGURATION_CLASS_BEAN_DEFINITION);
                if (configurationClassBeanDefinition != null &&
                        configurationClassBeanDefinition.equals(beanDefinition.getClass())) {
                    Method method =
                            configurationClassBeanDefinition.getMethod("getFactoryMethodMetadata");
                    // The declaring nested class may not be accessible from here, even though the
                    // method is public.
                    method.setAccessible(true);

                    MethodMetadata methodMetadata =
                            (MethodMetadata)method.invoke(configurationClassBeanDefinition.cast(beanDefinition));

                    String beanClassName = methodMetadata.getReturnTypeName();
                    // This is the declared return type, which may be an interface or supertype of
                    // the object actually produced.
                    beanClassType = getBeanClassLoader().loadClass(beanClassName);
                }
            } catch (ClassNotFoundException ignored) {
            } catch (NoSuchMethodException e) {
                logger.debug("Failed to retrieve getFactoryMethodMetadata of ConfigurationClassBeanDefinition, " +
                        "check the dependency is correct", e);
            } catch (IllegalAccessException | InvocationTargetException e) {
                logger.debug("Failed to extract factory method metadata", e);
            } catch (LinkageError e) {
                LinkageErrorLog.log("LazyBeanFactory", "getBeanDefinitionClass", e);
            }
        }
        return beanClassType;
    }

    /**
     * Accepts only a Class or a class name. Anything else, or a name that cannot be loaded, yields
     * null.
     */
    private Class<?> getClassFromFactoryArg(Object value) {
        Class<?> beanClassType = null;
        if (value instanceof Class) {
            beanClassType = (Class<?>) value;
        } else if (value instanceof String) {
            try {
                beanClassType =
                        getBeanClassLoader().loadClass((String)value);
            } catch (ClassNotFoundException ignored){ }
        }
        return beanClassType;
    }

    // If the bean class is a FactoryBean, determine the type it produces from its first constructor argument,
    // which may be given either as a class or a class name.
    private Class<?> getFactoryResultClass(Class<?> beanClassType, BeanDefinition beanDefinition) {
        if (beanClassType != null) {
            Class<?> tempBeanClass = beanClassType;
            if (defensiveCall(()-> FactoryBean.class.isAssignableFrom(tempBeanClass), false,
                    "getFactoryResultClass")) {
                ConstructorArgumentValues argVals = beanDefinition.getConstructorArgumentValues();

                if (!argVals.isEmpty()) {
                    ConstructorArgumentValues.ValueHolder indexedClass =
                            argVals.getIndexedArgumentValues().getOrDefault(0, null);
                    if (indexedClass != null) {
                        beanClassType = getClassFromFactoryArg(indexedClass.getValue());
                    } else {
                        Optional<ConstructorArgumentValues.ValueHolder> genericClass =
                                argVals.getGenericArgumentValues().stream().findFirst();
                        if (genericClass.isPresent()) {
                            beanClassType = getClassFromFactoryArg(genericClass.get().getValue());
                        }
                    }
                }
            }
        }
        return beanClassType;
    }

    /**
     * Gets the bean with the bean classloader set as the thread context classloader.
     */
    @Override
    protected <T> T doGetBean(String name, @Nullable Class<T> requiredType, @Nullable Object[] args,
                              boolean typeCheckOnly) throws BeansException {

        // try-with-resources restores the previous loader even when super throws.
        try(ThreadClassLoaderReplacer ignored = new ThreadClassLoaderReplacer(getBeanClassLoader())) {
            return super.doGetBean(name, requiredType, args, typeCheckOnly);
        }
    }

    /**
     * Pre-instantiates the singletons of the application, logging instead of failing if that goes wrong.
     * @throws BeansException Declared by the overridden method
     */
    public void preInstantiateSingletons() throws BeansException {
        try {
            super.preInstantiateSingletons();
        } catch (Exception ex) {
            logger.debug("Attempt to pre-instantiate singletons failed.");
        }
    }

    /**
     * Runs a lambda that might fail with a LinkageError, logging it and returning a default value in that case.
     * @param lambda The method we wish to run
     * @param defaultValue The default result to return if a LinkageError occurs
     * @param methodName The calling method's name, used for logging
     * @param <T> The return type
     * @return The lambda result or defaultValue if failure
     */
    private <T> T defensiveCall(Supplier<T> lambda, T defaultValue, String methodName) {
        try {
            return lambda.get();
        } catch (LinkageError e) {
            LinkageErrorLog.log("LazyBeanFactory", methodName, e);
        }
        return defaultValue;
    }

    /**
     * Request Mock & Bean Factories be replaced mid-context
     * @param replacingBeanType This is for the input type we want to replace on
     * @param mockCreator Function to create mock of this type
     * @param beanCreator Function to create bean of this type
     */
    public void replaceCreators(Class<?> replacingBeanType, Optional<MockBeanCreator> mockCreator,
                                Optional<ExistingBeanCreator> beanCreator) {
        factoryCore.replaceCreators(replacingBeanType, mockCreator, beanCreator);
    }

    /**
     * Deactivates the mocks of all registered MockBeanFactories.
     */
    public void resetMocks() {
        // Covers every registered factory. Those holding a singleton get it destroyed and rebuilt
        // as a real bean.
        deactivateMocks(factoryCore.getFactories()
                .stream().map(MockBeanFactory::getBeanType)
                .collect(Collectors.toList()));
    }

    /** Uses the dependencies recorded in the MockBeanFactory if there is one for this bean, otherwise defers to Spring.
     * @param beanName Bean to get dependencies of
     * @return Array of names of beans depended on
     */
    @Override
    public String[] getDependenciesForBean(String beanName) {
        // The recorded dependencies take precedence over Spring's own record for any name that has
        // a MockBeanFactory.
        if (factoryCore.hasBeanFactory(beanName)) {
            return factoryCore.getBeanFactory(beanName).getBeanDependencies();
        }

        // Anything not handled previously above
        return super.getDependenciesForBean(beanName);
    }

    /** Makes the MockBeanFactory's associated by bean classes make mocks
     * @param classes Classes to mockify
     */
    public void activateMocks(List<Class<?>> classes) {
        // Classes without a factory, or whose factory is already active, are skipped.
        for (Class<?> clazz : classes) {
            MockBeanFactory fact = factoryCore.getBeanFactory(clazz);
            if (fact != null && !fact.isActive()) {

                // Checked before switching, so the singleton built in the old mode is the one
                // destroyed and rebuilt below.
                boolean wasSingleton = fact.isCurrentlySingleton();

                fact.activate();

                if (wasSingleton) {
                    // Spring also destroys beans registered as dependent on this one. Only this
                    // bean is rebuilt eagerly; the others are rebuilt on their next lookup.
                    destroySingleton(fact.getBeanName());
                    getBean(fact.getBeanName());
                }
            }
        }
    }

    /** Makes the MockBeanFactory's associated by bean classes make beans
     * @param classes Classes to undo mockification
     */
    public void deactivateMocks(List<Class<?>> classes) {
        for (Class<?> clazz : classes) {
            MockBeanFactory fact = factoryCore.getBeanFactory(clazz);
            if (fact != null && fact.isActive()) {

                boolean wasSingleton = fact.isCurrentlySingleton();

                fact.deactivate();

                if (wasSingleton) {
                    destroySingleton(fact.getBeanName());
                    getBean(fact.getBeanName());
                }
            }
        }
    }

    /** Gets a MockBeanFactory using a class
     * @param clazz Bean class to get associated MockBeanFactory
     * @return The MockBeanFactory
     */
    public MockBeanFactory getMockBeanFactory(Class<?> clazz) {
        return factoryCore.getBeanFactory(clazz);
    }

    /** Gets a MockBeanFactory using a name
     * @param beanName Name of bean to get associated MockBeanFactory
     * @return The MockBeanFactory
     */
    public MockBeanFactory getMockBeanFactory(String beanName) {
        return factoryCore.getBeanFactory(beanName);
    }

    /** Determines whether this bean definition is for a config class.
     * @param beanDefinition Input bean definition
     * @return Whether the bean is annotated as a configuration and is not defined by a factory method
     */
    private boolean isConfigClass(BeanDefinition beanDefinition){
        try {
            if (!(beanDefinition instanceof AnnotatedBeanDefinition)) {
                return false;
            }

            AnnotatedBeanDefinition annotatedBeanDefinition = (AnnotatedBeanDefinition) beanDefinition;
            boolean beanClassIsConfiguration = annotatedBeanDefinition.getMetadata()
                    .hasAnnotation(Configuration.class.getName()) ||
                    annotatedBeanDefinition.getMetadata().hasMetaAnnotation(Configuration.class.getName());

            // A factory-method bean whose type carries @Configuration is still treated as an
            // ordinary bean.
            boolean isFactoryMethod = annotatedBeanDefinition.getFactoryMethodMetadata() != null;

            if (!beanClassIsConfiguration || isFactoryMethod) {
                return false;
            }
        } catch (LinkageError e) {
            LinkageErrorLog.log("LazyBeanFactory", "isConfigClass", e);
            return false;
        }

        return true;
    }

    /* Simple class names of autowire candidate resolvers that are never installed. */
    private HashSet<String> dangerousResolvers = new HashSet<>(
            Collections.singletonList("LazyRepositoryInjectionPointResolver"));

    /**
     * Wrapper of the set autowire method that ignores blacklisted autowire resolvers.
     * @param autowireCandidateResolver The resolver
     */
    @Override
    public void setAutowireCandidateResolver(AutowireCandidateResolver autowireCandidateResolver) {
        // A rejected resolver leaves the previous resolver installed. A null resolver throws
        // NullPointerException here.
        if (!dangerousResolvers.contains(autowireCandidateResolver.getClass().getSimpleName())) {
            super.setAutowireCandidateResolver(autowireCandidateResolver);
        }
    }

    /**
     * Beans with these names never reach Spring, so a lookup by such a name fails as if the bean
     * were undefined.
     */
    private HashSet<String> dangerousBeans = new HashSet<>(Arrays.asList("flywayInitializer", "lifecycleProcessor"));

    /**
     * Register a bean definition using the bean name & definition object.
     * Application beans that are not configuration classes also get a MockBeanFactory registered for them.
     * @param beanName The bean name
     * @param beanDefinition The bean definition
     * @throws BeanDefinitionStoreException If the definition cannot be stored
     */
    @Override
    public void registerBeanDefinition(String beanName, BeanDefinition beanDefinition)
            throws BeanDefinitionStoreException
    {

        // Blacklisted beans are never registered
        if (dangerousBeans.contains(beanName)) {
            return;
        }

        // Only application-role definitions that are not config classes get a MockBeanFactory.
        // Infrastructure beans and config classes are always created by Spring.
        if (beanDefinition.getRole() == BeanDefinition.ROLE_APPLICATION &&
                !isConfigClass(beanDefinition))
        {
            try {
                // Use beanDefinition to get the java class associated with it
                Class<?> rawBeanType = getBeanDefinitionClass(beanDefinition);

                Class<?> actualBeanType = getFactoryResultClass(rawBeanType, beanDefinition);

                // A definition whose type cannot be worked out gets no factory and is created the
                // plain Spring way.
                if (actualBeanType != null && beanDefinition instanceof AbstractBeanDefinition) {
                    MockBeanFactory mockFactory = new MockBeanFactory();
                    mockFactory.setBeanName(beanName);
                    mockFactory.setBeanType(actualBeanType);

                    // Whether we can mockify this type or whether instead it's just a stub
                    if (MockUtils.isMockable(actualBeanType)) {
                        mockFactory.setMockCreator(new MockBeanCreatorImpl(actualBeanType));
                    }

                    // We are a factory if the bean class differed from the actual bean type
                    if (!rawBeanType.equals(actualBeanType)) {
                        // Types produced by a FactoryBean start active and get no bean creator, so
                        // they are mocked or stubbed from the start.
                        mockFactory.activate();
                    } else { // If we are not, expect to create on the regular spring way
                        mockFactory.setBeanCreator(new ExistingBeanCreatorImpl(beanName, beanDefinition, this));
                    }
                    // Register under the bean name
                    factoryCore.addFactory(beanName, mockFactory);
                }
            } catch (LinkageError e) {
                LinkageErrorLog.log("LazyBeanFactory", "registerBeanDefinition", e);
            }
        }

        // Always reached, including for bean names that have a factory, so Spring still holds the
        // definition and routes creation through createBean.
        super.registerBeanDefinition(beanName, beanDefinition);
    }

    public RootBeanDefinition getMergedBeanDefinition(String beanName, BeanDefinition bd)
            throws BeanDefinitionStoreException
    {
        // Passes no containing bean definition, so the definition is merged as a top-level one.
        return super.getMergedBeanDefinition(beanName, bd, null);
    }

    /** Intercepts the call to createBean and, if a MockBeanFactory is registered for the bean name, creates the bean
     * or mock through it; otherwise it defaults to standard Spring behaviour.
     *
     * @param beanName Bean Name
     * @param mbd Bean definition
     * @param args Creation arguments
     * @return Created bean
     * @throws BeanCreationException If creation fails
     */
    @Override
    public Object createBean(String beanName, RootBeanDefinition mbd, @Nullable Object[] args)
            throws BeanCreationException
    {
        // For a registered name, the MockBeanFactory decides whether a mock or a real bean is
        // returned.
        if (factoryCore.hasBeanFactory(beanName)) {
            return factoryCore.getMockOrBean(beanName);
        }

        // Now call the original create bean
        return createBeanLikeSpring(beanName, mbd, args);
    }

    /**
     * Creates the bean the standard Spring way, bypassing any registered MockBeanFactory.
     * @param beanName The bean name
     * @param mbd The bean definition
     * @param args The arguments for the given class (outside of dependencies)
     * @return The living object
     */
    public Object createBeanLikeSpring(String beanName, RootBeanDefinition mbd, @Nullable Object[] args)
            throws BeanCreationException
    {
        // Skips the factory check. Calling createBean here instead would send a registered name
        // back into its MockBeanFactory.
        return super.createBean(beanName, mbd, args);
    }

    /** This creates the bean with the bean classloader set as the thread context classloader.
     *
     * If creation fails, a stub of the bean type is returned instead, or a NullBean if the type or stub
     * cannot be worked out.
     *
     * @param beanName Used to get bean from MockBeanFactoryMap & retrieving bean dependencies
     * @param mbd Used passed on to super method
     * @param args Used passed on to super method
     * @return The created bean
     * @throws BeanCreationException Declared by the overridden method
     */
    @SuppressWarnings("Duplicates")
    @Override
    protected Object doCreateBean(String beanName, RootBeanDefinition mbd, Object[] args)
            throws BeanCreationException
    {
        try {
            try (ThreadClassLoaderReplacer ignored = new ThreadClassLoaderReplacer(getBeanClassLoader())) {
                Object bean = super.doCreateBean(beanName, mbd, args);

                // Don't fail on unresolvable placeholders
                try {
                    if (bean instanceof PlaceholderConfigurerSupport) {
                        PlaceholderConfigurerSupport config = (PlaceholderConfigurerSupport) bean;
                        // Set right after the configurer is created, before it processes the bean
                        // factory, so unresolved placeholders are left as they are instead of
                        // failing.
                        config.setIgnoreUnresolvablePlaceholders(true);
                    }
                } catch (LinkageError e) {
                    LinkageErrorLog.log("LazyBeanFactory", "doCreateBean", e);
                }

                // Record bean dependencies in the MockBeanFactory
                if (factoryCore.hasBeanFactory(beanName)) {
                    // Uses Spring's own dependency record through super, not the overridden
                    // getDependenciesForBean, which would return the factory's record. The first
                    // recorded value is kept.
                    factoryCore.getBeanFactory(beanName)
                            .setDependenciesIfAbsent(() -> super.getDependenciesForBean(beanName));
                }
                return bean;
            }
        } catch (Exception ex) {
            // Any Exception during creation is replaced by a stub, while Errors still propagate.
            // The type is taken from the factory, then the resolvable type, then the target type.
            Class<?> beanType = null;
            if (factoryCore.hasBeanFactory(beanName)) {
                beanType = factoryCore.getBeanFactory(beanName).getBeanType();
            }

            try {
                if (beanType == null) {
                    ResolvableType resolvedType = mbd.getResolvableType();

                    if (!resolvedType.equals(ResolvableType.NONE)) {
                        beanType = resolvedType.getRawClass();
                    }
                }
            } catch (Exception| LinkageError ignored){}

            try {
                if (beanType == null) {
                    beanType = mbd.getTargetType();
                }
            } catch (Exception | LinkageError ignored){}

            if (beanType != null) {
                try {
                    return MockUtils.createStub(beanType);
                } catch (Exception mockBuildException) {
                    logger.debug("Attempt to build mock for failed bean has also failed.", mockBuildException);
                }
            } else {
                logger.debug("Unable to work out type of bean [" + beanName +
                        "] to build a mock from after it threw an exception during creation.");
            }

            // May still be null when NullBean cannot be built.
            return getNullBean();
        }
    }

    /**
     * Gets a NullBean representation
     * @return The NullBean object, or null if it cannot be created
     */
    public static Object getNullBean() {
        // NullBean is not public, so it is reached through its loader and a made-accessible
        // constructor. Any reflective failure returns null.
        try {
            Class<?> nullBeanClass =
                    LazyBeanFactory.class.getClassLoader().loadClass("org.springframework.beans.factory.support.NullBean");
            Constructor<?> defaultConstructor = nullBeanClass.getDeclaredConstructor();
            defaultConstructor.setAccessible(true);
            return defaultConstructor.newInstance();
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
            return null;
        }
    }
}
