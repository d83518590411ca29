package com.zalviren.fuzztest.shared.proxy.returns;

import java.util.List;

/**
 * A class and the fields it maps to columns.
 */
public interface MappedClass {
  Class<?> getType();

  List<MappedField> getMappedFields();
}
