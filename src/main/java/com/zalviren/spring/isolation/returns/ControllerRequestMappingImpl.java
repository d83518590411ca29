/*
 * Pairs the path and the HTTP method name of one controller handler's mapping, as an immutable
 * value compared on both fields so that a whole mapping can be checked with one equals call.
 */
package com.zalviren.spring.isolation.returns;

import com.zalviren.fuzztest.shared.proxy.returns.ControllerRequestMapping;

import java.util.Objects;

public class ControllerRequestMappingImpl implements ControllerRequestMapping {
    private final String path;
    private final String requestMethod;

    public ControllerRequestMappingImpl(String path, String requestMethod) {
        this.path = path;
        this.requestMethod = requestMethod;
    }

    /**
     * The class-level and method-level paths joined, for example "/items/{id}".
     */
    @Override
    public String getPath() {
        return path;
    }

    /**
     * The name of the HTTP method, for example "GET".
     */
    @Override
    public String getRequestMethod() {
        return requestMethod;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ControllerRequestMappingImpl that = (ControllerRequestMappingImpl) o;
        // Both fields must match, so the same path under two methods, such as GET and POST, gives
        // two different mappings; null fields are compared safely.
        return Objects.equals(path, that.path) && Objects.equals(requestMethod, that.requestMethod);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals uses, so equal mappings always hash alike.
        return Objects.hash(path, requestMethod);
    }
}
