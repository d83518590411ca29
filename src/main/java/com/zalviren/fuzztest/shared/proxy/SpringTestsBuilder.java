package com.zalviren.fuzztest.shared.proxy;

import com.zalviren.fuzztest.shared.proxy.spring.ReplayResults;

import java.lang.reflect.Executable;

/**
 * Helpers for writing tests of Spring MVC controllers.
 */
public interface SpringTestsBuilder {
  boolean isMUTParamTypeProvidedBySpring(Class<?> classType);

  /**
   * Turns the response of a MockMvc request into replay results.
   */
  ReplayResults getReplayResultsFromControllerResponse(Object responseObject);

  String getPathVariableName(Executable executableTypeMUT, int paramIdx);

  Class<?> getPathVariableType(String pathVarName, Executable controllerMUT);

  String getStatusAssertionMethod(int statusCode);
}
