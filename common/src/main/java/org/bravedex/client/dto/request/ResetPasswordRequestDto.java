/*
 * Body of a password reset: the user, the reset token and the password to set; equality ignores
 * inherited fields.
 */
package org.bravedex.client.dto.request;

import com.vyom.athena.base.dto.BaseRequestDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ResetPasswordRequestDto extends BaseRequestDTO {

    private String username;
    private String token;
    private String password;
}
