package com.zalviren.fuzztest.shared.proxy.returns;

/**
 * A field mapped to a column.
 */
public interface MappedField {
  String getFieldName();

  String getColumnName();

  Class<?> getType();

  boolean isRequired();
}
