/*
 * Boots the example service and, once the Spring context is up, registers the OMS web service with
 * the library using four configured properties.
 */
package org.bravedex.example;

import org.bravedex.client.service.OmsClientService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * A client service: it scans the library, registers OMS's URL at start and hands in the validation services.
 */
@SpringBootApplication(scanBasePackages = {"org.bravedex.client", "com.vyom.athena", "org.bravedex.example"})
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    // An ApplicationRunner runs only after the context has refreshed, so OmsClientService is fully
    // wired before registration; a missing oms property stops startup instead.
    @Bean
    ApplicationRunner registerOms(OmsClientService omsClientService, @Value("${oms.url}") String url,
                                  @Value("${oms.client}") String client, @Value("${oms.user}") String user,
                                  @Value("${oms.password}") String password) {
        return args -> omsClientService.registerWebServiceUrl(url, client, user, password);
    }
}
