package org.example.library;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/** Stands for the user's application. */
@SpringBootApplication
public class LibraryApplication {
}
