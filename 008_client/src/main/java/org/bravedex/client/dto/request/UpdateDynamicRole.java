/*
 * One item of a batch role update. It carries an optional id and, unlike the create request, does
 * not extend BaseRequestDTO.
 */
package org.bravedex.client.dto.request;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

import org.bravedex.client.dto.enums.UserRole;

@Data
public class UpdateDynamicRole {

    private Long id;

    @NotNull
    private String apiPath;

    private List<UserRole> includeRoles;

    private List<UserRole> excludeRoles;
}
