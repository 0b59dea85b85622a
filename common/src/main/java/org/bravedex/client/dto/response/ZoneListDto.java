/*
 * Zone names as a list, so order and duplicates are kept; equality ignores inherited fields.
 */
package org.bravedex.client.dto.response;

import java.util.List;

import com.vyom.athena.base.dto.BaseResponseDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ZoneListDto extends BaseResponseDTO {

    private List<String> zones;
}
