/*
 * Lombok-generated accessors, equals, hashCode and toString for a login reply that adds user
 * details to the base auth response.
 */
package org.bravedex.client.dto.response;

import lombok.Data;

@Data
public class LoginResponseDto extends AuthResponseDto {

  private static final long serialVersionUID = 8303370646929644199L;

  private UserDetailsDto userInfo;
}
