/*
 * Supplies book titles to the controller: titleOf(3) returns "Book 3", with no data source behind
 * it.
 */
package org.example.library;

import org.springframework.stereotype.Service;

@Service
public class CatalogService {
  public String titleOf(long id) {
    return "Book " + id;
  }
}
