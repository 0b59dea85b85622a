/*
 * Carries an endpoint path and id together with the roles included and excluded for it; Lombok
 * generates accessors, and equality ignores the base class fields.
 */
package org.bravedex.client.dto.response;

import com.vyom.athena.base.dto.BaseResponseDTO;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.bravedex.client.dto.enums.UserRole;

@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = false)
public class DynamicRoleDto extends BaseResponseDTO {

    private Long id;
    private String apiPath;
    private List<UserRole> includeRoles;
    private List<UserRole> excludeRoles;

}
