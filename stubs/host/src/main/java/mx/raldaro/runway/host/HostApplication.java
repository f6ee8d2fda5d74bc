/*
 * Stand-in for the runway platform (the real host program is not available): a small Spring Boot
 * web app that loads the installed plug-ins, each in a context of its own, and does the host's part
 * for them. Started by the README's start command.
 */
package mx.raldaro.runway.host;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;

/** The stand-in host's entry point. */
@SpringBootApplication
@ConfigurationPropertiesScan
public class HostApplication {

    public static void main(String[] args) {
        SpringApplication.run(HostApplication.class, args);
    }
}
