package com.zalviren.fuzztest.shared.proxy.returns;

import java.util.List;

/**
 * A JPA entity: its own mapped fields, its table and its mapped superclasses.
 */
public interface PersistentEntity {
  MappedClass getInfo();

  String getTableName();

  List<MappedClass> getMappedSuperClasses();
}
