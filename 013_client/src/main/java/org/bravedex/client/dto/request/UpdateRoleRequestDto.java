/*
 * Request body holding the permission ids sent when updating a role.
 */
package org.bravedex.client.dto.request;

import com.vyom.athena.base.dto.BaseRequestDTO;

import java.util.List;

import lombok.Data;

@Data
public class UpdateRoleRequestDto extends BaseRequestDTO {

    private List<Long> permissionIds;
}
