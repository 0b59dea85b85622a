/*
 * Supplies the host's validation services for SSO tests. issue() maps a random token to an email,
 * checkAccessToken looks up OMS's details for that email, and revokeAccessToken forgets the token.
 * Admins pass when their password is the admin name plus "-pw", SHA tokens pass when they equal
 * "sha-" plus the source, and every source gets client id prefix 7.
 */
package org.bravedex.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.Cookie;

import lombok.SneakyThrows;

import org.bravedex.client.dto.response.UserDetailsDto;
import org.bravedex.client.service.CryptoValidationService;
import org.bravedex.client.service.OmsAdminValidationService;
import org.bravedex.client.service.OmsClientService;
import org.bravedex.client.service.UserValidationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.TestConfiguration;

/**
 * The host's part in the SSO variants (010, 011, 022): the SSO that issues access tokens for OMS's users, and the
 * admins and SHA tokens the host trusts.
 */
@TestConfiguration
public class Sso implements UserValidationService, OmsAdminValidationService, CryptoValidationService {
    /**
     * Maps each issued token to its email.
     */
    final Map<String, String> emails = new HashMap<>();
    /**
     * Every revoked token is added and never removed.
     */
    final Set<String> revoked = new HashSet<>();
    @Autowired
    OmsClientService omsClientService;

    Cookie issue(String email) {
        String token = UUID.randomUUID().toString();
        emails.put(token, email);
        return new Cookie("access_token", token);
    }

    @SneakyThrows
    public UserDetailsDto checkAccessToken(String token) {
        // An unknown or revoked token gives null; SneakyThrows rethrows checked exceptions
        // unchecked.
        return emails.containsKey(token) ? omsClientService.getSsoUserDetails(emails.get(token)) : null;
    }

    public void revokeAccessToken(String token) {
        emails.remove(token);
        revoked.add(token);
    }

    public boolean isValidOmsAdmin(String admin, String password, String source) {
        // The source is ignored; for example admin "ops" passes with "ops-pw".
        return password.equals(admin + "-pw");
    }

    public Long getClientIdPrefix(String source) {
        return 7L;
    }

    public boolean isValidToken(String source, String token) {
        // For source "web" only "sha-web" is accepted.
        return token.equals("sha-" + source);
    }
}
