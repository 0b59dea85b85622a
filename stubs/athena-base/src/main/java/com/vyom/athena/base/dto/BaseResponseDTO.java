// Stand-in for the athena base library, which can't be had here.
package com.vyom.athena.base.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * Base of every response: code 0 is success, any other code comes with a message.
 */
@Data
public class BaseResponseDTO implements Serializable {

    private int code;

    private String message;
}
