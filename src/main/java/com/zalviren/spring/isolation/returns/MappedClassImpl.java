/*
 * Builds a value description of one class's persistence-mapped fields: each field carries its Java
 * name, column name, type and whether validation annotations mark it as required.
 */
package com.zalviren.spring.isolation.returns;

import com.zalviren.fuzztest.shared.proxy.returns.MappedClass;
import com.zalviren.fuzztest.shared.proxy.returns.MappedField;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public class MappedClassImpl implements MappedClass {
    private final Class<?> type;
    private final List<MappedField> mappedFields;

    @Override
    public Class<?> getType() {
        return type;
    }

    @Override
    public List<MappedField> getMappedFields() {
        return mappedFields;
    }

    /** Collects the @Column-annotated fields declared by the given class */
    public MappedClassImpl(Class<?> classType) {
       this.type = classType;

       this.mappedFields = new ArrayList<>();
       // getDeclaredFields returns fields of any visibility declared on this class only, so
       // inherited fields are never collected here.
       for (Field field: type.getDeclaredFields()) {
           Column column = field.getAnnotation(Column.class);
           if (column != null) {
               // A field counts as required if it has either @NotNull or @NotEmpty; attributes of
               // @Column such as nullable are not consulted.
               boolean isRequired =
                       field.getAnnotation(NotNull.class) != null ||
                       field.getAnnotation(NotEmpty.class) != null;
               // column.name() is taken as written, so a @Column without an explicit name yields
               // the annotation's default value rather than the field name.
               mappedFields.add(
                       new MappedFieldImpl(
                               field.getName(),
                               column.name(),
                               field.getType(),
                               isRequired));
           }
       }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MappedClassImpl that = (MappedClassImpl) o;
        // List equality is order-sensitive, so two instances match only if their fields were
        // collected in the same order.
        return Objects.equals(type, that.type) && Objects.equals(mappedFields, that.mappedFields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, mappedFields);
    }
}
