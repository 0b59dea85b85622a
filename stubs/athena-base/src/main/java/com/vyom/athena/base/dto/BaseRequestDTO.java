// Stand-in for the athena base library, which can't be had here.
package com.vyom.athena.base.dto;

public class BaseRequestDTO {
}
