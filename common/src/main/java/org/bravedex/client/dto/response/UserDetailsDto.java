/*
 * Serializable user record with id, names, contact, access token and sets of role, permission and
 * zone names, with Lombok accessors and value equality.
 */
package org.bravedex.client.dto.response;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;

@Data
public class UserDetailsDto implements Serializable {

    private Long id;
    private String firstName;
    private String lastName;
    private String email;
    private String username;
    private String phoneNumber;
    private String token;
    private Set<String> roles;
    private Set<String> permissions;
    private Set<String> zones;
}
