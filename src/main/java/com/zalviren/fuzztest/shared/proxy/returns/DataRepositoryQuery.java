package com.zalviren.fuzztest.shared.proxy.returns;

/**
 * The query of a repository method, in the language it is written in.
 */
public interface DataRepositoryQuery {
  String getQueryString();

  QueryLanguage getQueryLanguage();
}
