/*
 * Permissions as a map from Long ID to String value; equality ignores inherited fields.
 */
package org.bravedex.client.dto.response;

import java.util.Map;

import com.vyom.athena.base.dto.BaseResponseDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class PermissionListDto extends BaseResponseDTO {

    private Map<Long, String> permissions;
}
