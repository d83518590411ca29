package com.zalviren.spring.isolation.returns;

import com.zalviren.fuzztest.shared.proxy.returns.DataRepository;
import com.zalviren.fuzztest.shared.proxy.returns.DataRepositoryMethod;

import java.lang.reflect.Executable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DataRepositoryImpl implements DataRepository {


    /**
     * Returns the raw type of the repository.
     *
     * @return the repositoryType
     */
    @Override
    public Class<?> getRepositoryType() {
        // The four fields are all part of equals and hashCode, so instances act as value objects
        // keyed on repository, entity, id type and methods.
        return repositoryType;
    }

    /*
     * Raw, unwrapped type of the entity this is the data repository for.
     */
    @Override
    public Class<?> getEntityType() {
        return entityType;
    }

    @Override
    public Class<?> getEntityIdType() {
        return entityIdType;
    }

    /*
     * Map of methods on this data repository.
     */
    @Override
    public Map<Executable, DataRepositoryMethod> getMethods() {
        return methods;
    }

    private final Class<?> repositoryType;
    private final Class<?> entityType;
    private final Class<?> entityIdType;
    public final Map<Executable, DataRepositoryMethod> methods;

    /**
     * Constructs a {@link DataRepositoryImpl} from the repository information.
     *
     * @param repositoryType Type of the repository
     * @param entityType     Type of the entity
     * @param entityIdType   Type of the entity's id
     * @param methods        Map of the methods defined in the repository
     */
    public DataRepositoryImpl(
            Class<?> repositoryType,
            Class<?> entityType,
            Class<?> entityIdType,
            Map<Executable, DataRepositoryMethod> methods) {
        this.repositoryType = repositoryType;
        this.entityType = entityType;
        this.entityIdType = entityIdType;
        // Copied so later changes to the caller's map do not affect this instance or its hash
        // code.
        this.methods = new HashMap<>(methods);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataRepositoryImpl that = (DataRepositoryImpl) o;
        // Map equality ignores entry order, so two repositories built from maps with the same
        // entries in different order are equal.
        return
                repositoryType.equals(that.repositoryType) &&
                        entityType.equals(that.entityType) &&
                        entityIdType.equals(that.entityIdType) &&
                        methods.equals(that.methods);
    }

    @Override
    public int hashCode() {
        // Hashes the map contents, so changing the map through getMethods or the public field
        // after use as a hash key breaks lookup.
        return Objects.hash(repositoryType, entityType, entityIdType, methods);
    }
}
