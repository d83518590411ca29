/*
 * Mapped superclass that gives every entity extending it a Long primary key in column id.
 */
package org.example.shop;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class BaseEntity {
  @Id
  @Column(name = "id")
  private Long id;
}
