/*
 * Permission names that HasPermission can list; each is matched by name() against the user's
 * permission strings.
 */
package org.bravedex.client.dto.enums;

public enum UserPermission {
  TEST_PERMISSION
  ;
}
