/*
 * Works out the class of a named bean, with its type arguments, as a nested BeanClassInfo tree.
 * fromType tries four sources in order and keeps the first non-null result: the bean's own class
 * when it has no type parameters, a Spring ResolvableType, then a matching injected field of type,
 * then a matching constructor parameter. fromClass and tryResolvableType build the tree
 * recursively, and the creator keeps no state between calls.
 */
package com.zalviren.spring.isolation;

import com.zalviren.fuzztest.shared.proxy.spring.BeanClassInfo;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.ResolvableType;

class BeanClassInfoCreator {

    /**
     * Returns null when every source fails; beanType is dereferenced at once, while resolvableType
     * may be null.
     */
    public BeanClassInfo fromType(String name, Class<?> type, Class<?> beanType, ResolvableType resolvableType) {
        BeanClassInfo beanClassInfo = tryBeanType(beanType);
        if (beanClassInfo == null) {
            beanClassInfo = tryResolvableType(resolvableType);
        }
        if (beanClassInfo == null) {
            beanClassInfo = tryFields(type.getDeclaredFields(), name);
        }
        if (beanClassInfo == null) {
            beanClassInfo = tryConstructors(type.getDeclaredConstructors(), name);
        }
        return beanClassInfo;
    }

    private BeanClassInfo tryBeanType(Class<?> beanType) {
        // A generic class such as ArrayList is skipped, since its raw class alone would drop the
        // element type; a plain class such as String is returned directly.
        if (beanType.getTypeParameters() == null || beanType.getTypeParameters().length == 0) {
            return fromClass(beanType);
        }
        return null;
    }

    private BeanClassInfo tryConstructors(Constructor<?>[] declaredConstructors, String name) {
        // A lone constructor is searched even without an injection annotation; with several, only
        // the first one marked Inject or Autowired in declaration order is searched.
        if (declaredConstructors.length == 1) {
            return searchParameters(declaredConstructors[0].getParameters(), name);
        }
        for (Constructor<?> constructor : declaredConstructors) {
            if (hasInjectAnnotation(constructor)) {
                return searchParameters(constructor.getParameters(), name);
            }
        }
        return null;
    }

    private BeanClassInfo searchParameters(Parameter[] parameters, String name) {
        for (Parameter parameter : parameters) {
            if (matchesBean(parameter, name)) {
                return fromClass(parameter.getParameterizedType());
            }
        }
        return null;
    }

    private BeanClassInfo tryFields(Field[] declaredFields, String name) {
        for (Field field : declaredFields) {
            // Fields without Inject or Autowired are ignored even when their name matches.
            if (hasInjectAnnotation(field) && matchesBean(field, name)) {
                return fromClass(field.getGenericType());
            }
        }
        return null;
    }

    private boolean hasInjectAnnotation(AccessibleObject accessibleObject) {
        return accessibleObject.getAnnotation(Inject.class) != null
                || accessibleObject.getAnnotation(Autowired.class) != null;
    }

    private boolean matchesBean(Field field, String name) {
        Qualifier qualifier = field.getAnnotation(Qualifier.class);
        if (qualifier != null) {
            // A Qualifier with a different value does not exclude the field: the name check below
            // still runs, so a field named repo qualified as other still matches repo.
            if (qualifier.value().equals(name)) {
                return true;
            }
        }
        return field.getName().equals(name);
    }

    private boolean matchesBean(Parameter parameter, String name) {
        Qualifier qualifier = parameter.getAnnotation(Qualifier.class);
        if (qualifier != null) {
            if (qualifier.value().equals(name)) {
                return true;
            }
        }
        // Reflection gives real parameter names only for classes compiled with parameter metadata;
        // otherwise names look like arg0, so only a Qualifier can match.
        return parameter.getName().equals(name);
    }

    /**
     * A type that is not parameterized gives the class it resolves to: a wildcard or type variable
     * its bound, a generic array its array class. Type arguments are converted recursively, so
     * Map<String, List<Long>> gives Map with [String, List with [Long]].
     */
    private BeanClassInfo fromClass(Type type) {
        if (!(type instanceof ParameterizedType)) {
            return new BeanClassInfo(ResolvableType.forType(type).toClass());
        }
        ParameterizedType parameterizedType = (ParameterizedType) type;
        // With no type arguments only the raw class is kept, giving a node without generic
        // children.
        if (parameterizedType.getActualTypeArguments().length == 0) {
            return new BeanClassInfo((Class) parameterizedType.getRawType());
        }
        List<BeanClassInfo> genericParameters = Arrays.stream(parameterizedType.getActualTypeArguments())
            .map(this::fromClass)
            .collect(Collectors.toList());
        return new BeanClassInfo((Class) parameterizedType.getRawType(), genericParameters);
    }

    private BeanClassInfo tryResolvableType(ResolvableType type) {
        if (type == null) {
            return null;
        }
        // Each generic argument must resolve; one unresolvable argument makes the whole result
        // null, so fromType moves on to fields and constructors.
        if (type.hasGenerics()) {
            List<BeanClassInfo> genericParameters = new ArrayList<>();
            for (ResolvableType parameterType : type.getGenerics()) {
                BeanClassInfo paramBeanClassInfo = tryResolvableType(parameterType);
                if (paramBeanClassInfo == null) {
                    return null;
                }
                genericParameters.add(paramBeanClassInfo);
            }
            // The collected arguments are wrapped read-only before being handed to the
            // BeanClassInfo.
            return new BeanClassInfo(type.toClass(), Collections.unmodifiableList(genericParameters));
        }
        Class<?> resolved = type.resolve();
        // resolve returns null when no class can be determined, which also sends fromType to the
        // next source.
        if (resolved == null) {
            return null;
        }
        return new BeanClassInfo(type.toClass());
    }
}
