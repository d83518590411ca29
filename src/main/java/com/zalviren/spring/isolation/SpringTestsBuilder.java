/*
 * Answers questions from the shared test generator about Spring MVC controller methods. It tells
 * which parameter types Spring injects itself, reads path variable names and types from
 * @PathVariable annotations by reflection, maps an HTTP status code to a status matcher method
 * name, and wraps a MockMvc ResultActions in a ReplayResultsImpl. No state is kept, so calls may
 * come in any order.
 */
package com.zalviren.spring.isolation;

import com.zalviren.fuzztest.shared.proxy.spring.ReplayResults;
import com.zalviren.spring.isolation.returns.ReplayResultsImpl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.ui.Model;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * A SpringController builder that can be used to wrap results from a controller test.
 */
public class SpringTestsBuilder implements com.zalviren.fuzztest.shared.proxy.SpringTestsBuilder {
  /* (non-Javadoc)
   * @see com.zalviren.fuzztest.shared.proxy.SpringTestsBuilder#isMUTParamTypeProvidedBySpring(java.lang.Class)
   */
  @Override
  public boolean isMUTParamTypeProvidedBySpring(Class<?> classType) {
    // isAssignableFrom is called on the parameter type, so this is true when the parameter could
    // hold one of these types, for example a parameter declared as Object also counts.
    return classType.isAssignableFrom(BindingResult.class)
        || classType.isAssignableFrom(Model.class)
        || classType.isAssignableFrom(ModelMap.class);
  }

  /* (non-Javadoc)
   * @see com.zalviren.fuzztest.shared.proxy.SpringTestsBuilder#getReplayResultsFromControllerResponse(java.lang.Object)
   */
  @Override
  public ReplayResults getReplayResultsFromControllerResponse(final Object responseObject) {
    // instanceof is false for null as well, so a null response also gets an empty
    // ReplayResultsImpl.
    if (! (responseObject instanceof ResultActions)) {
      // Not a MockMvc response; return an empty result instead of null.
      return new ReplayResultsImpl();
    }
    return ReplayResultsImpl.ofResultActions((ResultActions) responseObject);
  }



  /* (non-Javadoc)
   * @see com.zalviren.fuzztest.shared.proxy.SpringTestsBuilder#getPathVariableName(java.lang.reflect.Executable, int)
   */
  @Override
  public String getPathVariableName(final Executable executableTypeMUT, final int paramIdx) {
    // paramIdx must be a valid parameter index, or the array access throws. Only the first
    // @PathVariable on the parameter is considered.
    for (Annotation annotation : executableTypeMUT.getParameterAnnotations()[paramIdx]) {
      if (annotation instanceof PathVariable) {
        // The name attribute wins over value, and an empty string in either means it was not set.
        if (! ((PathVariable) annotation).name().isEmpty()) {
          return ((PathVariable) annotation).name();
        }
        if (! ((PathVariable) annotation).value().isEmpty()) {
          return ((PathVariable) annotation).value();
        }
        // With neither attribute set, the reflective parameter name is used, which is the real
        // name only if the class was compiled with parameter names kept, otherwise a synthetic one
        // such as arg0.
        return executableTypeMUT.getParameters()[paramIdx].getName();
      }
    }
    // Null means the parameter has no @PathVariable.
    return null;
  }

  /* (non-Javadoc)
   * @see com.zalviren.fuzztest.shared.proxy.SpringTestsBuilder#getPathVariableType(java.lang.String, java.lang.reflect.Executable)
   */
  @Override
  public Class<?> getPathVariableType(final String pathVarName, final Executable controllerMUT) {
    // controllerMUT is searched first, then every method declared on the controller class, and the
    // first match wins. Inherited methods are not searched.
    List<Executable> candidates = new ArrayList<>(Arrays.asList(controllerMUT.getDeclaringClass().getDeclaredMethods()));
    // Putting controllerMUT first lets its own parameter win when several methods share a path
    // variable name. It is visited again later in the declared list, which does not change the
    // result.
    candidates.add(0, controllerMUT);
    for (Executable m : candidates) {
      for (int i = 0; i != m.getParameterTypes().length;  i++) {
        for (Annotation annotation : m.getParameterAnnotations()[i]) {
          if (annotation instanceof PathVariable) {
            // A parameter matches when the annotation names the variable explicitly, as
            // @PathVariable("id") Long x for "id".
            final boolean matchesAnnotationName = ((PathVariable) annotation).name().equals(pathVarName) || ((PathVariable)annotation).value().equals(pathVarName);
            final boolean matchesParameterName = m.getParameters()[i].getName().equals(pathVarName);
            final boolean noAnnotationName = ((PathVariable) annotation).name().isEmpty() && ((PathVariable)annotation).value().isEmpty();
            // A parameter name counts only when the annotation names nothing, so
            // @PathVariable("key") Long id does not match "id".
            if (matchesAnnotationName || (noAnnotationName && matchesParameterName)) {
              return m.getParameterTypes()[i];
            }
          }
        }
      }
    }
    return null;
  }

  /* (non-Javadoc)
   * @see com.zalviren.fuzztest.shared.proxy.SpringTestsBuilder#getStatusAssertionMethod(int)
   */
  @Override
  public String getStatusAssertionMethod(final int statusCode) {
    // Status 200 gives "isOk". Each returned name is a StatusResultMatchers method that generated
    // code calls on status().
    if (statusCode == HttpStatus.OK.value()) {
      return "isOk";
    } else if (statusCode == HttpStatus.FOUND.value()) {
      return "isFound";
    } else if (statusCode == HttpStatus.NOT_FOUND.value()) {
      return "isNotFound";
    } else if (statusCode == HttpStatus.FORBIDDEN.value()) {
      return "isForbidden";
    } else if (statusCode == HttpStatus.NO_CONTENT.value()) {
      return "isNoContent";
    } else if (statusCode == HttpStatus.ACCEPTED.value()) {
      return "isAccepted";
    } else if (statusCode == HttpStatus.CREATED.value()) {
      return "isCreated";
    }

    // No specific isXX matcher for this status code, so return an empty string.
    return "";
  }

}
