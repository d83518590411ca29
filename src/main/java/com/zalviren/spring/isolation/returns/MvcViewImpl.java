/*
 * Wraps the view a controller response resolved to, as a value compared on that one object.
 */
package com.zalviren.spring.isolation.returns;

import com.zalviren.fuzztest.shared.proxy.spring.MvcView;

import java.util.Objects;

public class MvcViewImpl implements MvcView {
    /**
     * A view name String, or a View object, or null.
     */
    private final Object view;

    public MvcViewImpl(Object view) {
        this.view = view;
    }

    @Override
    public Object getView() {
        return view;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MvcViewImpl mvcView = (MvcViewImpl) o;

        // Defers to the view's own equals: two view name strings match by text, View objects by
        // whatever their class defines, and two null views match.
        return Objects.equals(view, mvcView.view);
    }

    @Override
    public int hashCode() {
        return Objects.hash(view);
    }
}
