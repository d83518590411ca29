/*
 * Web controller under /items that reads prices from PriceService. It renders an item page,
 * returns a plain-text label, and redirects after a purchase post.
 */
package org.example.shop;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/items")
public class ItemController {
  private final PriceService priceService;

  public ItemController(PriceService priceService) {
    this.priceService = priceService;
  }

  @GetMapping("/{id}")
  public String show(@PathVariable("id") long id, @RequestParam(defaultValue = "EUR") String currency,
                     Model model, HttpServletResponse response) {
    // With the default currency, id 3 gives the model attribute "30 EUR".
    model.addAttribute("price", priceService.price(id, currency));
    // Stores the viewed id in a cookie on the response.
    response.addCookie(new Cookie("lastItem", String.valueOf(id)));
    // A view name, resolved to a template rather than written as the body.
    return "item";
  }

  @GetMapping("/{id}/label")
  @ResponseBody
  public String label(@PathVariable long id, @RequestParam("text") String name,
                      @RequestHeader(value = "X-Trace", required = false) String trace) {
    // @ResponseBody writes this string as the response, so text "Pen" and id 7 give "Pen #7". The
    // X-Trace header is optional, and trace is null when the header is absent.
    return name + " #" + id;
  }

  @PostMapping("/{id}/buy")
  public String buy(@PathVariable long id, @RequestBody String note) {
    // The "redirect:" prefix sends the client back to the item page for the same id.
    return "redirect:/items/" + id;
  }
}
