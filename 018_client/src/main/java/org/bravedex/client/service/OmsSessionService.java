/*
 * Reads or ends the login session of the user making the current request.
 */
package org.bravedex.client.service;

import org.bravedex.client.dto.response.OmsSession;

public interface OmsSessionService {

    OmsSession getSession();

    void invalidateSession();

}
