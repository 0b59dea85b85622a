/*
 * Result of authenticating: the user's ID and access token; inherited fields don't affect
 * equality.
 */
package org.bravedex.client.dto.response;

import com.vyom.athena.base.dto.BaseResponseDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class AuthResponseDto extends BaseResponseDTO {

    private Long userId;
    private String accessToken;
}
