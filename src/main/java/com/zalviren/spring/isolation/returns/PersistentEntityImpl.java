/*
 * Describes a persistent entity class by its own mapped fields, its table name and the mapped
 * fields of each @MappedSuperclass ancestor, all computed once in the constructor.
 */
package com.zalviren.spring.isolation.returns;

import com.zalviren.fuzztest.shared.proxy.returns.MappedClass;
import com.zalviren.fuzztest.shared.proxy.returns.PersistentEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.MappedSuperclass;
import javax.persistence.Table;

public class PersistentEntityImpl implements PersistentEntity {


    @Override
    public MappedClass getInfo() {
        return info;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public List<MappedClass> getMappedSuperClasses() {
        return mappedSuperClasses;
    }

    private final MappedClass info;
    private final String tableName;
    private final List<MappedClass> mappedSuperClasses;

    /** Constructs a simple interpretation of an entity, its table name and its mapped superclasses */
    public PersistentEntityImpl(Class<?> classType) {
        // info covers only fields declared on the entity class itself; fields from annotated
        // ancestors are kept separately in mappedSuperClasses.
        this.info = new MappedClassImpl(classType);

        // Without @Table, JPA names the table after the entity: @Entity's name, else the class's
        // simple name.
        Table table = info.getType().getAnnotation(Table.class);
        Entity entity = info.getType().getAnnotation(Entity.class);
        // For example, @Entity(name = "Customer") on class CustomerRecord gives "Customer", while
        // @Entity with no name, or no @Entity at all, gives "CustomerRecord".
        String entityName = entity != null && !entity.name().isEmpty() ? entity.name() : classType.getSimpleName();
        // Whenever @Table is present its name is used as is, with no fallback to entityName.
        this.tableName = table != null ? table.name() : entityName;

        this.mappedSuperClasses = new ArrayList<>();
        Class<?> superClass = classType.getSuperclass();
        // The walk climbs every superclass up to Object, nearest first, skipping ancestors without
        // @MappedSuperclass but continuing past them. For Order extends Auditable extends Base,
        // where only Auditable and Base are annotated, the list is [Auditable, Base].
        while (superClass != null) {
            if (superClass.getAnnotation(MappedSuperclass.class) != null) {
                this.mappedSuperClasses.add(new MappedClassImpl(superClass));
            }
            superClass = superClass.getSuperclass();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PersistentEntityImpl that = (PersistentEntityImpl) o;
        // Equality requires matching fields, table name and the same superclass list in the same
        // order.
        return Objects.equals(info, that.info) && Objects.equals(tableName, that.tableName) && Objects.equals(mappedSuperClasses, that.mappedSuperClasses);
    }

    @Override
    public int hashCode() {
        return Objects.hash(info, tableName, mappedSuperClasses);
    }

}
