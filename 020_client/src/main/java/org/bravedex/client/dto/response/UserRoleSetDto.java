package org.bravedex.client.dto.response;

import com.vyom.athena.base.dto.BaseResponseDTO;

import java.util.Set;

import lombok.Data;

import org.bravedex.client.dto.enums.UserRole;

/**
 * The dynamic role set that 020's DynamicUserRoleRedisRepository caches (017 holds the same class, but 017's
 * role guard needs the modules that read this repository).
 */
@Data
public class UserRoleSetDto extends BaseResponseDTO {
    private Set<UserRole> includedRoles;
    private Set<UserRole> excludedRoles;
}
