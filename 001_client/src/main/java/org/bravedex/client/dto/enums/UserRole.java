/*
 * Roles HasRole can require; the aspect compares name(), such as ADMIN, with the user's role
 * strings.
 */
package org.bravedex.client.dto.enums;

public enum UserRole {
  ADMIN, AGENT
}
