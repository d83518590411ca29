package com.zalviren.fuzztest.shared.proxy.returns;

import java.lang.reflect.Executable;

/**
 * A method of a Spring Data repository and the query behind it.
 */
public interface DataRepositoryMethod {
  Executable getMethodType();

  DataRepositoryQuery getQueryInfo();
}
