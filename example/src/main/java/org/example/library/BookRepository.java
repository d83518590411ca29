/*
 * Declares a Spring Data repository of Book keyed by Long with two finder methods. One has its
 * query given as a string, and the other has its query derived from the method name. These are the
 * two kinds QueryLanguage tells apart.
 */
package org.example.library;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;

public interface BookRepository extends Repository<Book, Long> {
  /**
   * The JPQL parameter ?1 is bound to the first method argument, so the caller supplies any
   * wildcards, for example "%Java%".
   */
  @Query("select b from Book b where b.title like ?1")
  List<Book> search(String pattern);

  List<Book> findByTitle(String title);
}
