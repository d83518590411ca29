package com.zalviren.fuzztest.shared.proxy;

import com.zalviren.fuzztest.shared.proxy.returns.DataRepository;
import com.zalviren.fuzztest.shared.proxy.returns.MappedClass;
import com.zalviren.fuzztest.shared.proxy.returns.MappedField;
import com.zalviren.fuzztest.shared.proxy.returns.PersistentEntity;

import java.lang.reflect.Executable;
import java.util.List;

/**
 * Sample values for the inputs of Spring code: path variables, entity columns and repository
 * methods.
 */
public interface SpringDataProvider {
  List<Object> forRequestPathVariable(String variableName, Class<?> typeClass);

  List<Object> forColumnField(PersistentEntity entityInfo, MappedClass mappedClassInfo, MappedField fieldInfo);

  List<Object> forRepositoryMethod(DataRepository info, Executable methodType, Class<?> paramOrReturnType);
}
