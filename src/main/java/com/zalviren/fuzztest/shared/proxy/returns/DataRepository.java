package com.zalviren.fuzztest.shared.proxy.returns;

import java.lang.reflect.Executable;
import java.util.Map;

/**
 * A Spring Data repository: its type, the entity it stores and that entity's id type.
 */
public interface DataRepository {
  Class<?> getRepositoryType();

  Class<?> getEntityType();

  Class<?> getEntityIdType();

  Map<Executable, DataRepositoryMethod> getMethods();
}
