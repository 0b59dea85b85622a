/*
 * Request payload carrying one active-status flag on top of BaseRequestDTO, with Lombok accessors,
 * equality and toString.
 */
package org.bravedex.client.dto.request;

import com.vyom.athena.base.dto.BaseRequestDTO;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The type List users request dto.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ListUsersRequestDto extends BaseRequestDTO {
    private boolean isActive;
}
