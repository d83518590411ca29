/*
 * Supplies one fixed sample value per supported type for fuzzing Spring request path variables,
 * JPA column fields and repository method parameters or return types. Each of the three entry
 * points delegates to defaultClassValues. The entity, mapped class, repository and method
 * arguments are accepted but never read, so the values depend only on the type, plus the field
 * name for String columns.
 */
package com.zalviren.spring.isolation;

import com.zalviren.fuzztest.shared.proxy.SpringDataProvider;
import com.zalviren.fuzztest.shared.proxy.returns.DataRepository;
import com.zalviren.fuzztest.shared.proxy.returns.MappedClass;
import com.zalviren.fuzztest.shared.proxy.returns.MappedField;
import com.zalviren.fuzztest.shared.proxy.returns.PersistentEntity;

import java.lang.reflect.Executable;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

public class MockDataProvider implements SpringDataProvider {

  /* (non-Javadoc)
   * @see com.zalviren.fuzztest.shared.proxy.SpringDataProvider#forRequestPathVariable(java.lang.String, java.lang.Class)
   */
  @Override
  public List<Object> forRequestPathVariable(final String variableName, final Class<?> typeClass) {
    // The list comes from defaultClassValues with no field name, so a String path variable always
    // gets "value".
    final List<Object> propertyValues = defaultClassValues(typeClass, null);
    // The assert only runs with -ea; with assertions off, an unsupported type returns the empty
    // list to the caller.
    assert(!propertyValues.isEmpty()); // If we're not supporting the type, we can't really fuzz it.
     return propertyValues;
  }

  /* (non-Javadoc)
   * @see com.zalviren.fuzztest.shared.proxy.SpringDataProvider#forColumnField(com.zalviren.fuzztest.shared.proxy.returns.PersistentEntity, com.zalviren.fuzztest.shared.proxy.returns.MappedClass, com.zalviren.fuzztest.shared.proxy.returns.MappedField)
   */
  @Override
  public List<Object> forColumnField(final PersistentEntity entityInfo, final MappedClass mappedClassInfo, final MappedField fieldInfo) {
    // The field name is passed so a String column named email yields "a value for email".
    return defaultClassValues(fieldInfo.getType(), fieldInfo.getFieldName());
  }

  /* (non-Javadoc)
   * @see com.zalviren.fuzztest.shared.proxy.SpringDataProvider#forRepositoryMethod(com.zalviren.fuzztest.shared.proxy.returns.DataRepository, java.lang.reflect.Executable, java.lang.Class)
   */
  @Override
  public List<Object> forRepositoryMethod(final DataRepository info, final Executable methodType, final Class<?> paramOrReturnType) {
    return defaultClassValues(paramOrReturnType, null);
  }

  @Deprecated
  private List<Object> defaultClassValues(final Class<?> classType, final String fieldNameOrNull) {
    if (classType.equals(String.class)) {
      return Collections.singletonList(fieldNameOrNull == null ? "value" : "a value for " + fieldNameOrNull);
    } else if (classType.equals(Boolean.class) || classType.equals(boolean.class)) {
      return Collections.singletonList(false);
    } else if (classType.equals(Byte.class) || classType.equals(byte.class)) {
      return Collections.singletonList((byte) -1);
    } else if (classType.equals(Character.class) || classType.equals(char.class)) {
      return Collections.singletonList('A');
    } else if (classType.equals(Short.class) || classType.equals(short.class)) {
      return Collections.singletonList((short) 12345);
    } else if (classType.equals(Integer.class) || classType.equals(int.class)) {
      return Collections.singletonList(123456789);
    } else if (classType.equals(Long.class) || classType.equals(long.class)) {
      return Collections.singletonList(12345678987654321L);
    } else if (classType.equals(Float.class) || classType.equals(float.class)) {
      return Collections.singletonList(1.2345678f);
    } else if (classType.equals(Double.class) || classType.equals(double.class)) {
      return Collections.singletonList(1.2345679d);
    } else if (classType.equals(LocalDate.class)) {
      return Collections.singletonList(LocalDate.of(2000, 1, 1));
    }
    // An empty list signals an unsupported type; callers must handle it rather than expect a
    // value.
    return Collections.emptyList();
  }
}
