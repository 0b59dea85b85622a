/*
 * Username and password sent to log in; Lombok's equality ignores the base class fields.
 */
package org.bravedex.client.dto.request;

import com.vyom.athena.base.dto.BaseRequestDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class LoginRequestDto extends BaseRequestDTO {

    private String username;
    private String password;
}
