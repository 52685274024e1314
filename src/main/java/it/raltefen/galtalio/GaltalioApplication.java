package it.raltefen.galtalio;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class GaltalioApplication {

    public static void main(String[] args) {
        SpringApplication.run(GaltalioApplication.class, args);
    }
}
