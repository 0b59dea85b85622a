/*
 * Declares resolving an access token to its user details and revoking a token.
 */
package org.bravedex.client.service;

import org.bravedex.client.dto.response.UserDetailsDto;

public interface UserValidationService {

    public UserDetailsDto checkAccessToken(String accessToken);

    public void revokeAccessToken(String accessToken);
}
