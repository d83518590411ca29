/*
 * Drives SpringObjectConstructorImpl as a host would, against the library example, printing each
 * result as "call: result". It starts the annotated application and checks the controller bean,
 * its dependencies and mock switching. It reads request mappings and parameters, replays a GET
 * through MockMvc, describes the Book entity and two repository methods, and records a call on a
 * Mockito mock. It then sets up a second constructor from XML and a third from an empty file name.
 * The single argument is first read near the end, to locate the jar, so args must hold at least
 * one element by then.
 */
package org.example.library;

import com.zalviren.cover.utils.DefaultPaths;
import com.zalviren.cover.utils.PathUtils;
import com.zalviren.fuzztest.shared.proxy.returns.ControllerMethodParam;
import com.zalviren.fuzztest.shared.proxy.returns.ControllerRequestMapping;
import com.zalviren.fuzztest.shared.proxy.returns.DataRepository;
import com.zalviren.fuzztest.shared.proxy.returns.DataRepositoryMethod;
import com.zalviren.fuzztest.shared.proxy.returns.MappedClass;
import com.zalviren.fuzztest.shared.proxy.returns.PersistentEntity;
import com.zalviren.fuzztest.shared.proxy.spring.Cookie;
import com.zalviren.fuzztest.shared.proxy.spring.MockMethodInvocations.MockMethodInvocation;
import com.zalviren.fuzztest.shared.proxy.spring.ReplayResults;
import com.zalviren.spring.isolation.MockDataProvider;
import com.zalviren.spring.isolation.SpringObjectConstructorImpl;
import com.zalviren.spring.isolation.SpringTestsBuilder;
import com.zalviren.spring.isolation.framework.mocks.MockInvocationListener;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.ui.Model;

/**
 * Does what the test-generating host does with spring-isolation, printing what each call returns.
 * The one argument is the folder that holds the built spring-isolation.jar.
 */
public class HostExample {

  public static void main(String[] args) throws Exception {
    SpringObjectConstructorImpl constructor = new SpringObjectConstructorImpl();
    constructor.setup(LibraryApplication.class);
    // Asks the loader for the context once, for its side effects, before the startup check reads
    // it.
    constructor.primeSpringContext();
    print("hasSpringFailedStartup", constructor.hasSpringFailedStartup());
    BookController controller = constructor.constructUsingSpring(BookController.class);
    print("constructUsingSpring(BookController)", controller.getClass().getName());
    print("getBeanDependencies(BookController)", constructor.getBeanDependencies(BookController.class));

    constructor.activateMocks(CatalogService.class);
    // serviceIsMock asks Spring for the controller again, so the printed flag reflects the bean
    // Spring hands out after the switch.
    print("activateMocks(CatalogService): the controller's service is a mock", serviceIsMock(constructor));
    constructor.resetMocks();
    print("resetMocks(): the controller's service is a mock", serviceIsMock(constructor));

    print("isSpringBootController(BookController)", constructor.isSpringBootController(BookController.class));
    Method show = BookController.class.getMethod("show", long.class, Model.class, HttpServletResponse.class);
    Method search = BookController.class.getMethod("search", String.class);
    for (Method handler : Arrays.asList(show, search)) {
      ControllerRequestMapping mapping = constructor.getSpringBootControllerRequestMapping(handler);
      // Through the merged @GetMapping, show prints "GET /books/{id}" and search prints "GET
      // /books/search".
      print("mapping of " + handler.getName(), mapping.getRequestMethod() + " " + mapping.getPath());
      for (ControllerMethodParam param : constructor.getControllerMethodParameterNamesAndDefaultValues(handler)) {
        // show has no @RequestParam and prints nothing here, while search prints "q, default all".
        print("request parameter of " + handler.getName(), param.getName() + ", default " + param.getDefaultValue());
      }
    }
    print("buildMockMvc(BookController)", constructor.buildMockMvc(BookController.class).getClass().getName());

    // Takes the first sample value for a long path variable named id.
    Object id = new MockDataProvider().forRequestPathVariable("id", long.class).get(0);
    // The array lines up with show's three parameters; only the path variable feeds the request
    // URI, so the Model and response slots stay null.
    Object response = constructor.executeMockHttpResponse(BookController.class, show, new Object[] {id, null, null});
    SpringTestsBuilder testsBuilder = new SpringTestsBuilder();
    ReplayResults results = testsBuilder.getReplayResultsFromControllerResponse(response);
    // The controller puts the title in the model, names the view book and sets lastBook to the id,
    // so these are the values it hands over for this request.
    print("replay of GET /books/" + id, "status " + results.getStatus() + " ("
        + testsBuilder.getStatusAssertionMethod(results.getStatus()) + "), model " + results.getModel().getModelMap()
        + ", view " + results.getView().getView() + ", forwarded to " + results.getForwardedUrl());
    for (Cookie cookie : results.getCookies()) {
      print("replay cookie", cookie.getName() + "=" + cookie.getValue());
    }

    PersistentEntity entity = constructor.getSpringEntityInfo(Book.class);
    print("getSpringEntityInfo(Book) table", entity.getTableName());
    // Book's own field is title, marked required by @NotNull.
    print("getSpringEntityInfo(Book) columns", columns(entity.getInfo()));
    for (MappedClass superClass : entity.getMappedSuperClasses()) {
      // id and published_on are declared on Publication, the @MappedSuperclass of Book.
      print("mapped superclass " + superClass.getType().getSimpleName(), columns(superClass));
    }
    List<Executable> methods = Arrays.asList(
        BookRepository.class.getMethod("search", String.class), BookRepository.class.getMethod("findByTitle", String.class));
    // Book.class and Long.class match the type arguments of Repository<Book, Long>.
    DataRepository repository = constructor.buildDataRepository(BookRepository.class, Book.class, Long.class, methods);
    for (Executable method : methods) {
      // The map is keyed by the same Executable objects passed in above, so each lookup finds its
      // entry.
      DataRepositoryMethod info = repository.getMethods().get(method);
      print("repository method " + method.getName(),
          info.getQueryInfo().getQueryLanguage() + ": " + info.getQueryInfo().getQueryString());
    }

    MockInvocationListener listener = MockInvocationListener.getOrCreate();
    // The listener is attached when the mock is made, so it sees every call on this mock.
    CatalogService recorded = Mockito.mock(CatalogService.class, Mockito.withSettings().invocationListeners(listener));
    listener.startRecording();
    recorded.titleOf(3);
    // Only the call made between start and stop is expected in the list, printed as titleOf[3].
    listener.stopRecording();
    for (MockMethodInvocation call : listener.getMockMethodInvocations().getInvocations()) {
      print("recorded call", call.getMethod().getName() + Arrays.toString(call.getArguments()));
    }

    SpringObjectConstructorImpl fromXml = new SpringObjectConstructorImpl();
    // Starts from XML bean definitions rather than an annotated class.
    fromXml.setup("library-beans.xml");
    print("XML: hasSpringFailedStartup", fromXml.hasSpringFailedStartup());
    CatalogService catalog = fromXml.constructUsingSpring(CatalogService.class);
    // A plain CatalogService answers "Book 1" here.
    print("XML: constructUsingSpring(CatalogService).titleOf(1)", catalog.titleOf(1));

    // normalize drops "." and ".." segments from the given folder before the jar is searched in
    // it.
    print("locateJar", PathUtils.locateJar(DefaultPaths.SPRING_ISOLATION_JAR_PROPERTY, Paths.get(args[0]).normalize()));

    SpringObjectConstructorImpl mistaken = new SpringObjectConstructorImpl();
    mistaken.setup("");
    print("setup(\"\"): hasSpringFailedStartup", mistaken.hasSpringFailedStartup());
  }

  private static boolean serviceIsMock(SpringObjectConstructorImpl constructor) {
    BookController controller = constructor.constructUsingSpring(BookController.class);
    // Reads the private catalog field by reflection and asks Mockito whether that object is a
    // mock.
    return Mockito.mockingDetails(ReflectionTestUtils.getField(controller, "catalog")).isMock();
  }

  /**
   * Formats each mapped field as, for example, "title -> title (required)", joined with commas.
   */
  private static String columns(MappedClass mappedClass) {
    return mappedClass.getMappedFields().stream()
        .map(field -> field.getFieldName() + " -> " + field.getColumnName() + (field.isRequired() ? " (required)" : ""))
        .collect(Collectors.joining(", "));
  }

  private static void print(String call, Object result) {
    System.out.println(call + ": " + result);
  }
}
