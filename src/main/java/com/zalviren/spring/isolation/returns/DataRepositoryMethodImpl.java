/*
 * Pairs a repository method's reflection handle with query information built from that same method
 * at construction, and compares instances by both values.
 */
package com.zalviren.spring.isolation.returns;

import com.zalviren.fuzztest.shared.proxy.returns.DataRepositoryMethod;
import com.zalviren.fuzztest.shared.proxy.returns.DataRepositoryQuery;

import java.lang.reflect.Executable;
import java.util.Objects;

public class DataRepositoryMethodImpl implements DataRepositoryMethod {
    /**
     * Exactly the reflection data for a method
     *
     * @return The method
     */
    @Override
    public Executable getMethodType() {
        return methodType;
    }


    private final Executable methodType;

    /**
     * Query information derived from the method's name and annotations.
     */
    private final DataRepositoryQueryImpl queryInfo;

    @Override
    public DataRepositoryQuery getQueryInfo() {
        return queryInfo;
    }

    public DataRepositoryMethodImpl(Executable methodType) {
        this.methodType = methodType;
        // The query info depends only on methodType, read from its @Query and @Transactional
        // annotations, and is computed once here rather than on each getQueryInfo call.
        this.queryInfo = new DataRepositoryQueryImpl(methodType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataRepositoryMethodImpl that = (DataRepositoryMethodImpl) o;
        // Two instances built from equal Executables also get equal query info, because
        // DataRepositoryQueryImpl compares the query string, query language and @Transactional
        // annotation by value.
        return methodType.equals(that.methodType) &&
                queryInfo.equals(that.queryInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(methodType, queryInfo);
    }
}
