/*
 * Adds no fields; the user id and access token it carries come from AuthResponseDto.
 */
package org.bravedex.client.dto.response;

import lombok.Data;

@Data
public class UidAtPairDto extends AuthResponseDto {
}
