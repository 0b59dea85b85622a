/*
 * Pins down how HasRole combines roles and exclude. The role endpoint admits a user who holds at
 * least one role that is included and not excluded. The staff endpoint admits a logged-in user who
 * holds a role other than the excluded one.
 */
package org.bravedex.client;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import javax.servlet.http.Cookie;

import org.bravedex.client.aspect.annotation.HasRole;
import org.bravedex.client.dto.enums.UserRole;
import org.bravedex.support.ClientTest;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@Import(Client012Test.Endpoints.class)
class Client012Test extends ClientTest {

    @RestController
    static class Endpoints {
        /**
         * AGENT is both included and excluded, so only KYC_AGENT can admit a user here.
         */
        @GetMapping("/012/role")
        @HasRole(roles = {UserRole.AGENT, UserRole.KYC_AGENT}, exclude = UserRole.AGENT)
        public String role() {
            return "ok";
        }

        /**
         * No roles are given, so only the exclusion of ADMIN applies.
         */
        @GetMapping("/012/staff")
        @HasRole(exclude = UserRole.ADMIN)
        public String staff() {
            return "ok";
        }
    }

    @Test
    void roleGuardLetsInAUserWithAnIncludedRoleThatIsNotExcluded() throws Exception {
        createUser("agent", "pw", "AGENT");
        createUser("both", "pw", "AGENT", "KYC_AGENT");
        Cookie[] agent = login("agent", "pw");
        // With no cookie, the answer is 401 rather than 403.
        mvc.perform(get("/012/role")).andExpect(status().isUnauthorized());
        // The admin holds neither included role and is forbidden.
        mvc.perform(get("/012/role").cookie(login(ADMIN, ADMIN_PASSWORD))).andExpect(status().isForbidden());
        // The agent's only role, AGENT, is excluded, so it is forbidden.
        mvc.perform(get("/012/role").cookie(agent)).andExpect(status().isForbidden());
        // This user also holds KYC_AGENT, which is included and not excluded. Holding AGENT as
        // well does not block them.
        mvc.perform(get("/012/role").cookie(login("both", "pw"))).andExpect(content().string("ok"));
        mvc.perform(get("/012/staff").cookie(agent)).andExpect(content().string("ok"));
    }
}
