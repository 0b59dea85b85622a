package org.bravedex.client.dto.response;

import com.vyom.athena.base.dto.BaseResponseDTO;

import java.util.List;

import lombok.Data;

import org.bravedex.client.dto.enums.UserRole;

/**
 * DTO class specific to dynamic role response related information
 */

@Data
public class DynamicRoleDto extends BaseResponseDTO {
    private Long id;
    private String methodSignature;
    private String apiPath;
    /**
     * Fields default to null; neither role list is initialised, so callers must handle null.
     */
    private List<UserRole> includeRoles;
    private List<UserRole> excludeRoles;
}
