package org.example.broken;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ImportResource;

/** An application whose startup fails: the bean file it imports does not exist. */
@SpringBootApplication
@ImportResource("classpath:no-such-beans.xml")
public class BrokenApplication {
}
