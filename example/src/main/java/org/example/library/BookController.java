/*
 * Handles the /books pages of the example application, with two GET handlers. show asks
 * CatalogService for the book's title, puts it in the model under title, sets a lastBook cookie to
 * the id and renders the view named book. search writes its query text straight into the response
 * body, with all as the default when q is absent. For example, GET /books/7 gives a model title of
 * Book 7 and the cookie lastBook=7.
 */
package org.example.library;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/books")
public class BookController {
  /**
   * The controller's only dependency, given by constructor injection, so Spring must have a
   * CatalogService bean before it can build this bean.
   */
  private final CatalogService catalog;

  public BookController(CatalogService catalog) {
    this.catalog = catalog;
  }

  @GetMapping("/{id}")
  public String show(@PathVariable("id") long id, Model model, HttpServletResponse response) {
    model.addAttribute("title", catalog.titleOf(id));
    // The cookie value is the id as decimal text, for example 7 becomes "7".
    response.addCookie(new Cookie("lastBook", String.valueOf(id)));
    // A view name, not a body; without @ResponseBody Spring resolves it to a view.
    return "book";
  }

  @GetMapping("/search")
  @ResponseBody
  public String search(@RequestParam(name = "q", defaultValue = "all") String query) {
    // @ResponseBody makes this string the response content, so /books/search?q=x answers
    // "Searching x".
    return "Searching " + query;
  }
}
