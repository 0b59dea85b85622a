/*
 * Request binding one API path key to include and exclude role lists. Only apiPath is required;
 * either list may be null.
 */
package org.bravedex.client.dto.request;

import com.vyom.athena.base.dto.BaseRequestDTO;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

import org.bravedex.client.dto.enums.UserRole;

@Data
public class CreateUpdateDynamicRole extends BaseRequestDTO {

    @NotNull
    private String apiPath;

    private List<UserRole> includeRoles;

    private List<UserRole> excludeRoles;
}
