package org.example.shop;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.validation.constraints.NotEmpty;

/** An entity without @Table: its table is named after the entity. */
@Entity
public class Item extends BaseEntity {
  @Column(name = "title")
  @NotEmpty
  private String title;

  private Double price;
}
