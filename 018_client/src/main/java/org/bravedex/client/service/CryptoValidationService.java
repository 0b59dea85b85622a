/*
 * Decides whether a token is valid for the source that presented it.
 */
package org.bravedex.client.service;

public interface CryptoValidationService {

    boolean isValidToken(String tokenSource, String shaAuthToken);

}
