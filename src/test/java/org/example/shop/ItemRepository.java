/*
 * Spring Data repository of Item entities keyed by Long.
 */
package org.example.shop;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;

public interface ItemRepository extends Repository<Item, Long> {
  /**
   * ?1 binds the first method argument, title.
   */
  @Query("select i from Item i where i.title = ?1")
  List<Item> findTitled(String title);

  /**
   * The query is derived from the method name and matches prices below the argument.
   */
  List<Item> findByPriceLessThan(Double price);
}
