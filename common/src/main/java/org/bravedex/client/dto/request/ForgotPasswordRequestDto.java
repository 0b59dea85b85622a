/*
 * Request body naming the user for OMS's forgot-password call; equality ignores inherited fields.
 */
package org.bravedex.client.dto.request;

import com.vyom.athena.base.dto.BaseRequestDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ForgotPasswordRequestDto extends BaseRequestDTO {

    private String username;
}
