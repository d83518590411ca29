/*
 * Describes one mapped field of an entity class: its Java name, the column it maps to, its Java
 * type and whether it must hold a value, as an immutable value compared on all four.
 */
package com.zalviren.spring.isolation.returns;

import com.zalviren.fuzztest.shared.proxy.returns.MappedField;

import java.util.Objects;

public class MappedFieldImpl implements MappedField {
    private final String fieldName;
    private final String columnName;
    private final Class<?> type;
    /**
     * Stored under the same name as its getter, isRequired.
     */
    private final boolean isRequired;

    public MappedFieldImpl(String fieldName, String columnName, Class<?> type, boolean isRequired) {
        this.fieldName = fieldName;
        this.columnName = columnName;
        this.type = type;
        this.isRequired = isRequired;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    /**
     * The name given by @Column, which is empty when the annotation names no column.
     */
    @Override
    public String getColumnName() {
        return columnName;
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    @Override
    public boolean isRequired() {
        return isRequired;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MappedFieldImpl that = (MappedFieldImpl) o;
        // The type is compared with Class.equals, which is identity, so the same class loaded by
        // two class loaders counts as a different type.
        return isRequired == that.isRequired &&
                Objects.equals(fieldName, that.fieldName) &&
                Objects.equals(columnName, that.columnName) &&
                Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, keeping equal fields in the same hash
        // bucket.
        return Objects.hash(fieldName, columnName, type, isRequired);
    }
}
