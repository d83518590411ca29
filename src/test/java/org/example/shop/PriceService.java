/*
 * Builds a price string from id times ten, e.g. 5 and "USD" give "50 USD".
 */
package org.example.shop;

import org.springframework.stereotype.Service;

@Service
public class PriceService {
  public String price(long id, String currency) {
    return (id * 10) + " " + currency;
  }
}
