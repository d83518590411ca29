/*
 * Exercises SpringObjectConstructorImpl against a sample shop application: starting a context from
 * a boot class or an XML bean file, building beans and reporting their dependencies, swapping
 * beans for Mockito mocks and back, and reading entity, repository and controller metadata. Tests
 * that need beans call setup and then primeSpringContext first; the metadata tests use a
 * constructor that was never set up, so those queries work from the classes alone. Startup
 * failures do not escape primeSpringContext; they show up through hasSpringFailedStartup.
 */
package com.zalviren.spring.isolation;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.fuzztest.shared.proxy.MockBeanCreator;
import com.zalviren.fuzztest.shared.proxy.returns.DataRepository;
import com.zalviren.fuzztest.shared.proxy.returns.DataRepositoryQuery;
import com.zalviren.fuzztest.shared.proxy.returns.PersistentEntity;
import com.zalviren.fuzztest.shared.proxy.returns.QueryLanguage;
import com.zalviren.spring.isolation.returns.ControllerMethodParamImpl;
import com.zalviren.spring.isolation.returns.ControllerRequestMappingImpl;
import com.zalviren.spring.isolation.returns.MappedClassImpl;
import com.zalviren.spring.isolation.returns.MappedFieldImpl;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.zal.ZalApplication;
import org.example.broken.BrokenApplication;
import org.example.shop.BaseEntity;
import org.example.shop.Beacon;
import org.example.shop.BrokenClock;
import org.example.shop.Item;
import org.example.shop.ItemController;
import org.example.shop.ItemRepository;
import org.example.shop.PriceService;
import org.example.shop.ShopApplication;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.ui.Model;

import javax.servlet.http.HttpServletResponse;

class SpringObjectConstructorImplTest {
  /**
   * Both the single bean type the tests mock and the dependency list expected for ItemController,
   * so one list serves activateMocks and the getBeanDependencies comparisons.
   */
  private static final List<Class<?>> SERVICE = Collections.singletonList(PriceService.class);

  /**
   * setup names the boot class and primeSpringContext then starts the context from it; every test
   * that needs live beans goes through this pair in this order.
   */
  private static SpringObjectConstructorImpl startShop() {
    SpringObjectConstructorImpl constructor = new SpringObjectConstructorImpl();
    constructor.setup(ShopApplication.class);
    constructor.primeSpringContext();
    return constructor;
  }

  /**
   * Asks Spring for a controller and reads its priceService field reflectively, showing which
   * instance, real or mock, is being injected at that moment.
   */
  private static Object serviceOf(SpringObjectConstructorImpl constructor) {
    ItemController controller = constructor.constructUsingSpring(ItemController.class);
    return ReflectionTestUtils.getField(controller, "priceService");
  }

  private static Method show() throws NoSuchMethodException {
    // getMethod needs the exact parameter list: a long id, a String, the Model and the servlet
    // response.
    return ItemController.class.getMethod("show", long.class, String.class, Model.class, HttpServletResponse.class);
  }

  private static Method label() throws NoSuchMethodException {
    return ItemController.class.getMethod("label", long.class, String.class, String.class);
  }

  private static Method buy() throws NoSuchMethodException {
    return ItemController.class.getMethod("buy", long.class, String.class);
  }

  @Test
  void startsTheBootApplicationAndBuildsItsBeans() {
    SpringObjectConstructorImpl constructor = startShop();

    assertFalse(constructor.hasSpringFailedStartup());
    // Item is not a Spring object, and asking Spring to construct it returns null instead of
    // throwing.
    assertTrue(constructor.isSpringObject(ItemController.class));
    assertTrue(serviceOf(constructor) instanceof PriceService);
    assertFalse(constructor.isSpringObject(Item.class));
    assertNull(constructor.constructUsingSpring(Item.class));
  }

  @Test
  void startsFromAnXmlBeanFile() {
    SpringObjectConstructorImpl constructor = new SpringObjectConstructorImpl();
    constructor.setup("shop-beans.xml");
    constructor.primeSpringContext();

    assertFalse(constructor.hasSpringFailedStartup());
    // The service requested directly and the one injected into the controller are the same
    // instance, so the XML-defined bean is shared.
    assertSame(constructor.constructUsingSpring(PriceService.class), serviceOf(constructor));
    assertEquals(SERVICE, constructor.getBeanDependencies(ItemController.class));
  }

  @Test
  void aFailingBeanBecomesAStub() {
    SpringObjectConstructorImpl constructor = startShop();

    assertFalse(constructor.hasSpringFailedStartup());
    // Startup still counts as successful, and constructUsingSpring hands back a Mockito mock for
    // BrokenClock.
    Object clock = constructor.constructUsingSpring(BrokenClock.class);
    assertTrue(Mockito.mockingDetails(clock).isMock());
  }

  @Test
  void reportsTheDependenciesOfABean() {
    SpringObjectConstructorImpl constructor = startShop();

    // Dependencies come back as bean types: ItemController needs PriceService, PriceService and
    // the non-bean Item need nothing, and Beacon needs BrokenClock.
    assertEquals(SERVICE, constructor.getBeanDependencies(ItemController.class));
    assertEquals(Collections.emptyList(), constructor.getBeanDependencies(PriceService.class));
    assertEquals(Collections.emptyList(), constructor.getBeanDependencies(Item.class));
    assertEquals(Collections.singletonList(BrokenClock.class), constructor.getBeanDependencies(Beacon.class));
    // Even while PriceService is mocked, it is still listed as a service of the controller.
    constructor.activateMocks(SERVICE);
    assertEquals(SERVICE, constructor.getSpringBootControllerServices(ItemController.class));
  }

  @Test
  void swapsBeansForMocksAndBack() {
    SpringObjectConstructorImpl constructor = startShop();
    Object real = serviceOf(constructor);

    // After activation, the injected service is a Mockito mock, and its price method returns null
    // because no behaviour was set up.
    constructor.activateMocks(SERVICE);
    Object mocked = serviceOf(constructor);
    assertTrue(Mockito.mockingDetails(mocked).isMock());
    assertNull(((PriceService) mocked).price(1, "EUR"));

    // Deactivating the same list brings the real bean back.
    constructor.deactivateMocks(SERVICE);
    assertFalse(Mockito.mockingDetails(serviceOf(constructor)).isMock());

    constructor.activateMocks(SERVICE);
    // resetMocks undoes an activation just as deactivateMocks does; the rebuilt service has the
    // same class as the first real one, though the test does not require the same instance.
    constructor.resetMocks();
    Object again = serviceOf(constructor);
    assertFalse(Mockito.mockingDetails(again).isMock());
    assertEquals(real.getClass(), again.getClass());
  }

  @Test
  void usesAReplacedMockCreator() {
    SpringObjectConstructorImpl constructor = startShop();
    PriceService replacement = Mockito.mock(PriceService.class);
    // The replacement creator always returns one prepared mock and says it is a singleton; it is
    // set before activation, so the injected service is exactly that object.
    constructor.replaceFactoryMockCreator(PriceService.class, new MockBeanCreator() {
      @Override
      public Object create() {
        return replacement;
      }

      @Override
      public boolean isSingleton() {
        return true;
      }
    });

    constructor.activateMocks(SERVICE);

    assertSame(replacement, serviceOf(constructor));
  }

  @Test
  void describesAnEntity() {
    SpringObjectConstructorImpl constructor = new SpringObjectConstructorImpl();

    // BaseEntity is reported as a mapped superclass of Item, not as an entity of its own.
    assertTrue(constructor.isSpringEntityClass(Item.class));
    assertFalse(constructor.isSpringEntityClass(BaseEntity.class));
    PersistentEntity entity = constructor.getSpringEntityInfo(Item.class);
    assertEquals("Item", entity.getTableName());
    // Only Item's own title field is listed, required and mapped to a column of the same name; the
    // inherited id appears under the mapped superclass instead, as an optional Long.
    assertEquals(Collections.singletonList(new MappedFieldImpl("title", "title", String.class, true)),
        entity.getInfo().getMappedFields());
    assertEquals(Collections.singletonList(new MappedClassImpl(BaseEntity.class)), entity.getMappedSuperClasses());
    assertEquals(Collections.singletonList(new MappedFieldImpl("id", "id", Long.class, false)),
        entity.getMappedSuperClasses().get(0).getMappedFields());
  }

  @Test
  void describesARepository() throws NoSuchMethodException {
    Method annotated = ItemRepository.class.getMethod("findTitled", String.class);
    Method derived = ItemRepository.class.getMethod("findByPriceLessThan", Double.class);

    // Takes the repository interface, the entity type, its id type and the methods to describe; no
    // context is started.
    DataRepository repository = new SpringObjectConstructorImpl()
        .buildDataRepository(ItemRepository.class, Item.class, Long.class, Arrays.asList(annotated, derived));

    assertEquals(Item.class, repository.getEntityType());
    assertEquals(Long.class, repository.getEntityIdType());
    DataRepositoryQuery query = repository.getMethods().get(annotated).getQueryInfo();
    // A method with an explicit query yields that query string labelled SQL, while a derived
    // finder yields its own method name labelled SPRING_METHOD_NAME, so the name stands in for the
    // query.
    assertEquals("select i from Item i where i.title = ?1", query.getQueryString());
    assertEquals(QueryLanguage.SQL, query.getQueryLanguage());
    query = repository.getMethods().get(derived).getQueryInfo();
    assertEquals("findByPriceLessThan", query.getQueryString());
    assertEquals(QueryLanguage.SPRING_METHOD_NAME, query.getQueryLanguage());
  }

  @Test
  void findsControllerMappingsAndParameters() throws NoSuchMethodException {
    SpringObjectConstructorImpl constructor = new SpringObjectConstructorImpl();

    assertTrue(constructor.isSpringBootController(ItemController.class));
    assertFalse(constructor.isSpringBootController(PriceService.class));
    // The class path and the method path are joined and paired with the HTTP method;
    // Object.toString has no mapping and gives null instead of an exception.
    assertEquals(new ControllerRequestMappingImpl("/items/{id}", "GET"),
        constructor.getSpringBootControllerRequestMapping(show()));
    assertEquals(new ControllerRequestMappingImpl("/items/{id}/buy", "POST"),
        constructor.getSpringBootControllerRequestMapping(buy()));
    assertNull(constructor.getSpringBootControllerRequestMapping(Object.class.getMethod("toString")));
    // Only a mapped handler counts as a web method; an inherited Object method on the same
    // controller does not.
    assertTrue(constructor.isSpringBootWebMethod(ItemController.class, show()));
    assertFalse(constructor.isSpringBootWebMethod(ItemController.class, Object.class.getMethod("toString")));

    // Only named request parameters are listed: show yields currency with default EUR, label
    // yields text with no default, and the id, Model and response are not listed.
    assertEquals(Collections.singletonList(new ControllerMethodParamImpl("currency", "EUR")),
        constructor.getControllerMethodParameterNamesAndDefaultValues(show()));
    assertEquals(Collections.singletonList(new ControllerMethodParamImpl("text", null)),
        constructor.getControllerMethodParameterNamesAndDefaultValues(label()));
  }

  @Test
  void tellsWhichControllerParametersAreRequired() throws NoSuchMethodException {
    SpringObjectConstructorImpl constructor = new SpringObjectConstructorImpl();
    // Worked through: for show only the id is required, since currency has a default and Model and
    // the response are supplied; for label the id and the first string are required; for buy both
    // parameters are.
    boolean[] show = requiredFlags(constructor, show());
    boolean[] label = requiredFlags(constructor, label());
    boolean[] buy = requiredFlags(constructor, buy());

    assertTrue(Arrays.equals(new boolean[] {true, false, false, false}, show));
    assertTrue(Arrays.equals(new boolean[] {true, true, false}, label));
    assertTrue(Arrays.equals(new boolean[] {true, true}, buy));
  }

  private static boolean[] requiredFlags(SpringObjectConstructorImpl constructor, Method handler) {
    // One flag per parameter in declaration order, each from that parameter's type and
    // annotations.
    boolean[] flags = new boolean[handler.getParameterCount()];
    for (int i = 0; i < flags.length; i++) {
      flags[i] = constructor.isRequiredControllerParameter(
          handler.getParameterTypes()[i], handler.getParameterAnnotations()[i]);
    }
    return flags;
  }

  @Test
  void runsAHandlersRequest() throws Exception {
    SpringObjectConstructorImpl constructor = startShop();

    // Arguments follow label's parameter order: id 7, text "big box" and null for the last string;
    // the handler answers 200 with the body "big box #7".
    ResultActions result = (ResultActions) constructor.executeMockHttpResponse(
        ItemController.class, label(), new Object[] {7L, "big box", null});

    assertEquals(200, result.andReturn().getResponse().getStatus());
    assertEquals("big box #7", result.andReturn().getResponse().getContentAsString());
  }

  @Test
  void refusesAnApplicationInOurOwnPackageButNotOneThatSharesLetters() {
    SpringObjectConstructorImpl constructor = new SpringObjectConstructorImpl();

    // A boot class in the tool's own package is refused by setup, yet priming afterwards does not
    // throw; it marks startup as failed and exposes none of the tool's own classes, such as
    // ComponentLoader, as beans.
    assertThrows(IllegalArgumentException.class, () -> constructor.setup(SpringObjectConstructorImplTest.class));
    constructor.primeSpringContext();

    assertTrue(constructor.hasSpringFailedStartup());
    assertFalse(constructor.isSpringObject(ComponentLoader.class));
    // A package that only shares its first letters with the tool's package is accepted.
    assertDoesNotThrow(() -> new SpringObjectConstructorImpl().setup(ZalApplication.class));
  }

  @Test
  void reportsAFailedStartup() {
    SpringObjectConstructorImpl constructor = new SpringObjectConstructorImpl();
    constructor.setup(BrokenApplication.class);
    constructor.primeSpringContext();

    // The broken application's startup failure is recorded, and constructUsingSpring then returns
    // null rather than throwing.
    assertTrue(constructor.hasSpringFailedStartup());
    assertNull(constructor.constructUsingSpring(ItemController.class));
  }
}
