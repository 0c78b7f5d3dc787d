package com.welritec.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Example application that loads the library by scanning its package beside its own.
 */
@SpringBootApplication(scanBasePackages = {"com.welritec.example", "com.welritec.prometheus.integration"})
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
