/*
 * Records the name, value, secure and HttpOnly flags and the maximum age of one cookie taken from
 * a response, as an immutable value compared on all five fields.
 */
package com.zalviren.spring.isolation.returns;

import com.zalviren.fuzztest.shared.proxy.spring.Cookie;

import java.util.Objects;

public class CookieImpl implements Cookie {
    private final String name;
    private final String value;
    private final boolean secure;
    private final boolean httpOnly;
    private final int maxAge;

    public CookieImpl(String name, String value, boolean secure, boolean httpOnly, int maxAge) {
        this.name = name;
        this.value = value;
        this.secure = secure;
        this.httpOnly = httpOnly;
        this.maxAge = maxAge;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean isSecure() {
        return secure;
    }

    @Override
    public boolean isHttpOnly() {
        return httpOnly;
    }

    /**
     * Seconds the cookie lives; -1 when it ends with the browser session.
     */
    @Override
    public int getMaxAge() {
        return maxAge;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CookieImpl that = (CookieImpl) o;
        // All five fields count, so two cookies with the same name and value but max ages of 60
        // and -1 are different; flags and age are compared with ==, the strings null-safely.
        return secure == that.secure &&
                httpOnly == that.httpOnly &&
                maxAge == that.maxAge &&
                Objects.equals(name, that.name) &&
                Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, so cookies that are equal always produce the same
        // hash code.
        return Objects.hash(name, value, secure, httpOnly, maxAge);
    }
}
