package org.example.shop;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/** The user's application the tests start in isolation. */
@SpringBootApplication
public class ShopApplication {
}
