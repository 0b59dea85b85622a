/*
 * Authentication checks a UserAuthenticated method may accept: session cookies or a SHA header
 * token.
 */
package org.bravedex.client.dto.enums;

public enum UserAuthType {
  OMS_SESSION,
  SHA_AUTH;
}
