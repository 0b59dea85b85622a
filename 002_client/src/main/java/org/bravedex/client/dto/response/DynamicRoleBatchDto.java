/*
 * Response that wraps a list of dynamic role entries. Lombok generates the accessors, and its
 * equality ignores the inherited response fields.
 */
package org.bravedex.client.dto.response;

import com.vyom.athena.base.dto.BaseResponseDTO;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class DynamicRoleBatchDto extends BaseResponseDTO {
    private List<DynamicRoleDto> dynamicRoles;
}
