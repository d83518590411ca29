/*
 * Supplies the id key and the published_on column that entities such as Book inherit.
 * @MappedSuperclass maps these fields into each subclass's table and gives this class no table of
 * its own.
 */
package org.example.library;

import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class Publication {
  @Id
  @Column(name = "id")
  private Long id;

  @Column(name = "published_on")
  private LocalDate published;
}
