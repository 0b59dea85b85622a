/*
 * Runs the inherited ApiPathRoleGuardTest cases unchanged in the processor module.
 */
package org.bravedex.client;

class Client023Test extends ApiPathRoleGuardTest {
}
