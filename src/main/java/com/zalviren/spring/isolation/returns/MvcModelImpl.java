/*
 * Holds MVC model attributes in insertion order and compares models by their attribute maps.
 */
package com.zalviren.spring.isolation.returns;

import com.zalviren.fuzztest.shared.proxy.returns.MvcModel;

import java.util.LinkedHashMap;
import java.util.Objects;

public class MvcModelImpl implements MvcModel {
    @Override
    public LinkedHashMap<String,Object> getModelMap() {
        // Returns the live map, so changes made by callers show up in this model.
        return modelMap;
    }
    private LinkedHashMap<String,Object> modelMap = new LinkedHashMap<>();

    public void addAttributes(String key, Object val) {
        // Putting an existing key replaces its value but keeps the key's original position.
        modelMap.put(key, val);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MvcModelImpl mvcModel = (MvcModelImpl) o;

        return Objects.equals(modelMap, mvcModel.modelMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(modelMap);
    }
}
