/*
 * Tests how BeanClassInfoCreator.fromType turns a field's declared type into a tree of raw classes
 * and their generic arguments, and when a supplied ResolvableType is used in place of the field's
 * declaration. The describe helper renders that tree as text such as Map<String, List<Long>>, so
 * each expectation is one string.
 */
package com.zalviren.spring.isolation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.fuzztest.shared.proxy.spring.BeanClassInfo;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ResolvableType;

class BeanClassInfoCreatorTest {
  private final BeanClassInfoCreator creator = new BeanClassInfoCreator();

  static class Holder {
    @Autowired
    Map<String, List<Long>> prices;
  }

  static class Generic<T> {
    /**
     * Its value argument is the type variable T, so a ResolvableType taken from this field is only
     * partly resolved.
     */
    Map<String, T> partial;
  }

  static class Bounded<T extends Number> {
    @Autowired
    List<? extends CharSequence> names;
    @Autowired
    T amount;
    @Autowired
    List<String>[] pages;
  }

  /**
   * Recursive: a class with no generic parameters is just its simple name; otherwise each
   * parameter is described in turn and joined with ", " inside angle brackets.
   */
  private static String describe(BeanClassInfo info) {
    if (info.getGenericParameters().isEmpty()) {
      return info.getType().getSimpleName();
    }
    return info.getType().getSimpleName() + info.getGenericParameters().stream()
        .map(BeanClassInfoCreatorTest::describe)
        .collect(Collectors.joining(", ", "<", ">"));
  }

  @Test
  void keepsGenericArgumentsOfAnInjectedField() {
    // With no ResolvableType, the result follows the declared generics of the prices field on
    // Holder.
    BeanClassInfo info = creator.fromType("prices", Holder.class, Map.class, null);

    assertEquals("Map<String, List<Long>>", describe(info));
  }

  @Test
  void usesAResolvableTypeOnlyWhenAllItsArgumentsResolve() throws NoSuchFieldException {
    ResolvableType resolved = ResolvableType.forClassWithGenerics(Map.class, Integer.class, String.class);
    ResolvableType unresolved = ResolvableType.forField(Generic.class.getDeclaredField("partial"));

    assertEquals("Map<Integer, String>", describe(creator.fromType("prices", Holder.class, Map.class, resolved)));
    // The partial field leaves T unresolved, so the supplied type is ignored and the prices
    // declaration is used, just as with null.
    assertEquals("Map<String, List<Long>>", describe(creator.fromType("prices", Holder.class, Map.class, unresolved)));
  }

  @Test
  void resolvesWildcardsTypeVariablesAndGenericArraysToTheirBounds() {
    // The wildcard becomes its upper bound CharSequence, T becomes its bound Number, and the
    // generic array List<String>[] is reduced to the raw array class, which loses the element's
    // String argument.
    assertEquals("List<CharSequence>", describe(creator.fromType("names", Bounded.class, Bounded.class, null)));
    assertEquals("Number", describe(creator.fromType("amount", Bounded.class, Bounded.class, null)));
    assertEquals("List[]", describe(creator.fromType("pages", Bounded.class, Bounded.class, null)));
  }
}
