/*
 * A list of user details returned by OMS; equality covers only the users list.
 */
package org.bravedex.client.dto.response;

import java.util.List;

import com.vyom.athena.base.dto.BaseResponseDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class UserListDto extends BaseResponseDTO {

    private List<UserDetailsDto> users;
}
