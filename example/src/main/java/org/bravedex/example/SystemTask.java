package org.bravedex.example;

import org.bravedex.client.aspect.annotation.MockSession;
import org.bravedex.client.dto.response.OmsSession;
import org.bravedex.client.service.OmsSessionService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Work that runs outside any request, as a scheduled job does: it acts as the system session.
 */
@Service
public class SystemTask {

    @Autowired
    private OmsSessionService omsSessionService;

    @MockSession
    public OmsSession currentSession() {
        return omsSessionService.getSession();
    }
}
