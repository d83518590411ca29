/*
 * Holds the name and optional default value of one request parameter of a controller handler, as
 * an immutable value that is compared on both fields.
 */
package com.zalviren.spring.isolation.returns;

import com.zalviren.fuzztest.shared.proxy.returns.ControllerMethodParam;

import java.util.Objects;

public class ControllerMethodParamImpl implements ControllerMethodParam {
    private final String name;
    private final String defaultValue;

    public ControllerMethodParamImpl(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Null when the request parameter has no default value.
     */
    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ControllerMethodParamImpl that = (ControllerMethodParamImpl) o;
        // Objects.equals treats two null defaults as equal, so a parameter such as text with no
        // default still matches an expected value built with null.
        return Objects.equals(name, that.name) && Objects.equals(defaultValue, that.defaultValue);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal parameters always share a hash
        // code.
        return Objects.hash(name, defaultValue);
    }
}
