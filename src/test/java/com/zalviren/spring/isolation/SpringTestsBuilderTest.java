/*
 * Tests the SpringTestsBuilder helpers used to generate Spring MVC tests: turning a MockMvc result
 * into ReplayResults, naming and typing path variables, mapping status codes to assertion names
 * and recognising parameter types Spring supplies. It also checks sample values from
 * MockDataProvider. A standalone MockMvc around the nested OrderController produces real responses
 * without starting an application context.
 */
package com.zalviren.spring.isolation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.fuzztest.shared.proxy.spring.ReplayResults;
import com.zalviren.spring.isolation.returns.CookieImpl;
import com.zalviren.spring.isolation.returns.MappedFieldImpl;
import com.zalviren.spring.isolation.returns.PersistentEntityImpl;
import com.zalviren.spring.isolation.returns.ReplayResultsImpl;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.example.shop.Item;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;

class SpringTestsBuilderTest {
  private final SpringTestsBuilder builder = new SpringTestsBuilder();

  public static class Form {
    private String note;

    public String getNote() {
      return note;
    }

    public void setNote(String note) {
      this.note = note;
    }
  }

  /**
   * Each handler serves one test: show fills the model, writes a cookie and a body and returns a
   * view name; save redirects; old reuses the id variable with a String type; variables covers
   * each way of naming a path variable.
   */
  @org.springframework.stereotype.Controller
  public static class OrderController {
    @GetMapping("/orders/{id}")
    public String show(@PathVariable("id") long id, @ModelAttribute("form") Form form, Model model,
                       HttpServletResponse response) throws IOException {
      model.addAttribute("total", id * 2);
      Cookie cookie = new Cookie("seen", "yes");
      cookie.setHttpOnly(true);
      cookie.setMaxAge(60);
      response.addCookie(cookie);
      response.setContentType("text/plain");
      response.getWriter().print("order " + id);
      return "order";
    }

    @PostMapping("/orders/{id}")
    public String save(@PathVariable long id) {
      return "redirect:/orders/" + id;
    }

    @GetMapping("/old/{id}")
    public String old(@PathVariable("id") String id) {
      return "order";
    }

    /**
     * Has no request mapping and is never called; it exists only for the annotations on its
     * parameters.
     */
    public void variables(@PathVariable(name = "named") String a, @PathVariable(value = "valued") int b,
                          @PathVariable Long plain, String none) {
    }
  }

  /**
   * standaloneSetup registers the controller instance directly, so no application context or
   * servlet container is started.
   */
  private final MockMvc mockMvc = MockMvcBuilders.standaloneSetup(new OrderController()).build();

  @Test
  void replaysAViewResponse() throws Exception {
    ReplayResults results = builder.getReplayResultsFromControllerResponse(
        mockMvc.perform(MockMvcRequestBuilders.get("/orders/7").param("note", "quick")));

    assertEquals(200, results.getStatus());
    assertEquals("text/plain", results.getContentType());
    assertEquals("order 7", results.getContent());
    Map<String, Object> model = results.getModel().getModelMap();
    // form comes before total because the @ModelAttribute form, bound from the note request
    // parameter, is added before the handler body adds total, and the model keeps insertion order.
    assertEquals(Arrays.asList("form", "total"), Arrays.asList(model.keySet().toArray()));
    assertEquals("quick", ((Form) model.get("form")).getNote());
    // total is id * 2 on a long, so id 7 gives the Long 14.
    assertEquals(14L, model.get("total"));
    assertEquals("order", results.getView().getView());
    // The handler never sets secure, so it stays false, while HttpOnly and the 60 second max age
    // carry over.
    assertEquals(Collections.singletonList(new CookieImpl("seen", "yes", false, true, 60)), results.getCookies());
    // The standalone setup's default view resolution forwards to the bare view name, so the
    // forwarded URL is order and no redirect is recorded.
    assertEquals("order", results.getForwardedUrl());
    assertNull(results.getRedirectedUrl());
  }

  @Test
  void replaysARedirect() throws Exception {
    ReplayResults results = builder.getReplayResultsFromControllerResponse(
        mockMvc.perform(MockMvcRequestBuilders.post("/orders/5")));

    // The "redirect:" prefix of save's return value becomes a 302 whose target is the rest of the
    // string.
    assertEquals(302, results.getStatus());
    assertEquals("/orders/5", results.getRedirectedUrl());
    assertNull(results.getForwardedUrl());
  }

  @Test
  void anythingButResultActionsGivesTheEmptyResult() {
    // Any argument that is not a ResultActions yields a result equal to a freshly built empty
    // ReplayResultsImpl.
    assertEquals(new ReplayResultsImpl(), builder.getReplayResultsFromControllerResponse("not a response"));
  }

  @Test
  void namesPathVariables() throws NoSuchMethodException {
    Method method = OrderController.class.getMethod("variables", String.class, int.class, Long.class, String.class);

    // The name comes from the annotation's name or value attribute; with neither, the parameter's
    // own name is used, and a parameter without @PathVariable gives null.
    assertEquals("named", builder.getPathVariableName(method, 0));
    assertEquals("valued", builder.getPathVariableName(method, 1));
    assertEquals("plain", builder.getPathVariableName(method, 2));
    assertNull(builder.getPathVariableName(method, 3));
  }

  @Test
  void findsThePathVariableTypeInTheHandlerFirstThenAcrossTheController() throws NoSuchMethodException {
    Method save = OrderController.class.getMethod("save", long.class);
    Method old = OrderController.class.getMethod("old", String.class);

    // The handler's own parameters are searched first, so id is long for save but String for old;
    // valued and plain are missing from save and are found on variables; a is only a Java
    // parameter name, not a path-variable name, so it gives null.
    assertEquals(long.class, builder.getPathVariableType("id", save));
    assertEquals(String.class, builder.getPathVariableType("id", old));
    assertEquals(int.class, builder.getPathVariableType("valued", save));
    assertEquals(Long.class, builder.getPathVariableType("plain", save));
    assertNull(builder.getPathVariableType("a", save));
  }

  @Test
  void mapsStatusCodesToAssertions() {
    // 404 has an assertion name; 400 has none and gives the empty string rather than null.
    assertEquals("isNotFound", builder.getStatusAssertionMethod(404));
    assertEquals("", builder.getStatusAssertionMethod(400));
  }

  @Test
  void knowsTheParameterTypesSpringProvides() {
    // BindingResult, Model and Map are parameter types Spring fills in itself; a plain String is
    // not.
    assertTrue(builder.isMUTParamTypeProvidedBySpring(BindingResult.class));
    assertTrue(builder.isMUTParamTypeProvidedBySpring(Model.class));
    assertTrue(builder.isMUTParamTypeProvidedBySpring(Map.class));
    assertFalse(builder.isMUTParamTypeProvidedBySpring(String.class));
  }

  @Test
  void providesSampleValues() throws NoSuchMethodException {
    MockDataProvider provider = new MockDataProvider();
    PersistentEntityImpl entity = new PersistentEntityImpl(Item.class);

    // Each provider method returns a list of candidates: one fixed long for a long path variable,
    // text naming the field for a String column, and none for a repository method returning
    // BigDecimal.
    assertEquals(Collections.singletonList(12345678987654321L), provider.forRequestPathVariable("id", long.class));
    assertEquals(Collections.singletonList("a value for title"), provider.forColumnField(entity, entity.getInfo(),
        new MappedFieldImpl("title", "title", String.class, true)));
    assertEquals(Collections.emptyList(), provider.forRepositoryMethod(null, Item.class.getConstructor(), BigDecimal.class));
  }
}
