/*
 * Fields sent to update a user; roles and zones are sets, so duplicates collapse, and Lombok's
 * equals and hashCode compare only the fields declared here.
 */
package org.bravedex.client.dto.request;

import java.util.Set;

import com.vyom.athena.base.dto.BaseRequestDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class UpdateUserRequestDto extends BaseRequestDTO {

    private String username;
    private String firstName;
    private String lastName;
    private String email;
    private String phoneNumber;
    private Set<String> roles;
    private Set<String> zones;
}
