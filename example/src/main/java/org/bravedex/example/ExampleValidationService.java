/*
 * Checks SHA tokens and admin credentials against values from configuration: a token must equal
 * the SHA-256 hex of its source followed by the secret, and admin headers must match all three
 * configured values.
 */
package org.bravedex.example;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.bravedex.client.service.CryptoValidationService;
import org.bravedex.client.service.OmsAdminValidationService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The caller's part of the auth types: which SHA tokens and which admins this service trusts.
 */
@Service
public class ExampleValidationService implements CryptoValidationService, OmsAdminValidationService {

    @Value("${example.sha.secret}")
    private String shaSecret;

    @Value("${example.admin.source}")
    private String adminSource;

    @Value("${example.admin.user}")
    private String adminUser;

    @Value("${example.admin.password}")
    private String adminPassword;

    @Value("${example.admin.client-id-prefix}")
    private Long clientIdPrefix;

    @Override
    public boolean isValidToken(String tokenSource, String shaAuthToken) {
        // HexFormat.of() gives lowercase hex, 64 characters for the 32-byte digest;
        // equalsIgnoreCase also accepts an uppercase token, and a null token simply fails.
        return sha256(tokenSource + shaSecret).equalsIgnoreCase(shaAuthToken);
    }

    @Override
    public boolean isValidOmsAdmin(String omsAdmin, String omsPassword, String omsAdminSource) {
        // The configured values are the receivers of equals, so a null header value yields false
        // rather than a NullPointerException.
        return adminSource.equals(omsAdminSource) && adminUser.equals(omsAdmin) && adminPassword.equals(omsPassword);
    }

    @Override
    public Long getClientIdPrefix(String clientSource) {
        // clientSource is ignored; every source gets the same configured prefix.
        return clientIdPrefix;
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
