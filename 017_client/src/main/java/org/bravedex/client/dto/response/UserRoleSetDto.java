/*
 * Holds the included and excluded role sets that DynamicUserRoleRedisRepository stores for each
 * method signature.
 */
package org.bravedex.client.dto.response;

import com.vyom.athena.base.dto.BaseResponseDTO;

import java.util.Set;

import lombok.Data;

import org.bravedex.client.dto.enums.UserRole;

@Data
public class UserRoleSetDto extends BaseResponseDTO {
    private Set<UserRole> includedRoles;
    private Set<UserRole> excludedRoles;
}
