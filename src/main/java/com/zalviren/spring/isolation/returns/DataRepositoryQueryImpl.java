package com.zalviren.spring.isolation.returns;

import com.zalviren.fuzztest.shared.proxy.returns.DataRepositoryQuery;
import com.zalviren.fuzztest.shared.proxy.returns.QueryLanguage;

import java.lang.reflect.Executable;
import java.util.Objects;

import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public class DataRepositoryQueryImpl implements DataRepositoryQuery {
    /**
     * The query string for the Spring repository method this corresponds to.
     * This is either the value of the @Query annotation,
     * or the method name.
     */
    @Override
    public String getQueryString() {
        return queryString;
    }

    /**
     * The type of query found, corresponding to the query string.
     *
     * @return SPRING_METHOD_NAME or SQL.
     */
    @Override
    public QueryLanguage getQueryLanguage() {
        return queryLanguage;
    }

    private final String queryString;
    private final QueryLanguage queryLanguage;

    public Transactional getTransactional() {
        return transactional;
    }

    public final Transactional transactional;

    /**
     * The argument is ignored. Because the constructor calls this method, an override runs before
     * transactional is assigned.
     */
    public QueryLanguage detectQueryLanguage(String queryString) {
        // annotated queries are always treated as SQL
        return QueryLanguage.SQL;
    }

    public DataRepositoryQueryImpl(Executable methodType) {
        Query queryAnnotation = methodType.getAnnotation(Query.class);
        if (queryAnnotation != null) {
            // An annotated method uses the annotation text as its query.
            this.queryString = queryAnnotation.value();
            this.queryLanguage = detectQueryLanguage(queryString);
        }
        else {
            // Without @Query the method name itself is the query string, for example
            // "findByEmail", marked as SPRING_METHOD_NAME.
            this.queryString = methodType.getName();
            this.queryLanguage = QueryLanguage.SPRING_METHOD_NAME;
        }
        // Null when the method has no @Transactional, which is why equals and hashCode treat this
        // field as nullable.
        this.transactional = methodType.getAnnotation(Transactional.class);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataRepositoryQueryImpl that = (DataRepositoryQueryImpl) o;
        return queryString.equals(that.queryString) &&
                queryLanguage == that.queryLanguage &&
                Objects.equals(transactional, that.transactional);
    }

    @Override
    public int hashCode() {
        return Objects.hash(queryString, queryLanguage, transactional);
    }

}
