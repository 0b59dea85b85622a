package org.bravedex.support;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The client service of the tests: it scans the library and the tests' controllers under org.bravedex.client.
 */
@SpringBootApplication(scanBasePackages = {"org.bravedex.client", "com.vyom.athena"})
public class ClientTestApplication {
}
