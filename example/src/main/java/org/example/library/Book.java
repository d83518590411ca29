/*
 * Declares the Book entity, stored in table books, with its own required title column and the id
 * and publication date it inherits from Publication.
 */
package org.example.library;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "books")
public class Book extends Publication {
  @Column(name = "title")
  @NotNull
  private String title;
}
