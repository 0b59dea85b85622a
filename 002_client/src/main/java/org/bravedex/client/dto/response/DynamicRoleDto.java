/*
 * Response describing one dynamic role rule: its id, a method signature string, and the roles to
 * include and exclude. Lombok adds accessors, toString and equality, and the equality leaves out
 * superclass fields.
 */
package org.bravedex.client.dto.response;

import com.vyom.athena.base.dto.BaseResponseDTO;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.bravedex.client.dto.enums.UserRole;

@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@ToString
public class DynamicRoleDto extends BaseResponseDTO {
    private Long id;
    private String methodSignature;
    private List<UserRole> includeRoles;
    private List<UserRole> excludeRoles;
}
