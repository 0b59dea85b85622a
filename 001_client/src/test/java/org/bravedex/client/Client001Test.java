/*
 * Checks, through MockMvc requests against endpoints registered only for this test, four
 * behaviours of the client library: login caches the user in Redis and sets two cookies; the role,
 * permission and authentication guards admit only a session whose token matches the cached one;
 * logout invalidates the HTTP session; and the token repository queues writes between multi and
 * exec. The endpoints call OmsClientService. The tests then read the results back through the two
 * Redis repositories and the shared MockHttpSession. The property source maps the user id and
 * token getters to the "uid" and "token" accessors of the Login record, and the first test expects
 * the cookie values to equal those accessors.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.*;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.vyom.athena.base.exception.TransportException;
import java.util.UUID;
import javax.servlet.http.Cookie;
import org.bravedex.client.aspect.annotation.*;
import org.bravedex.client.dto.enums.*;
import org.bravedex.client.dto.request.LoginRequestDto;
import org.bravedex.client.dto.response.*;
import org.bravedex.client.redis.repo.*;
import org.bravedex.client.service.OmsClientService;
import org.bravedex.support.ClientTest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.bind.annotation.*;
import redis.clients.jedis.Jedis;

@Import(Client001Test.Endpoints.class)
@TestPropertySource(properties = {"oms.auth.userid.get=uid", "oms.auth.accesstoken.get=token"})
class Client001Test extends ClientTest {

    // Return type that @PostAuthenticate receives as its class. Its component names must match the
    // getter names set in the property source.
    public record Login(Long uid, String token) {
    }

    @RestController
    static class Endpoints {
        @Autowired
        OmsClientService omsClientService;

        @GetMapping("/001/role")
        @HasRole(roles = UserRole.ADMIN)
        public String role() {
            return "role";
        }

        @GetMapping("/001/permission")
        @HasPermission(permissions = UserPermission.TEST_PERMISSION)
        public String permission() {
            return "permission";
        }

        @GetMapping("/001/authenticated")
        @UserAuthenticated
        public String authenticated() {
            return "authenticated";
        }

        /**
         * The service performs the password login, and the returned record carries the user id and
         * access token that the post-authenticate step reads.
         */
        @PostMapping("/001/login")
        @PostAuthenticate(Login.class)
        public Login login(@RequestBody LoginRequestDto request) throws TransportException {
            AuthResponseDto auth = omsClientService.loginUsingPassword(request);
            return new Login(auth.getUserId(), auth.getAccessToken());
        }

        @PostMapping("/001/logout")
        public void logout() {
            omsClientService.logoutUser();
        }
    }

    // Cached user details, keyed by user id. The admin signs in as user 1.
    @Autowired
    ClientUserDetailsRedisRepository sessions;

    @Autowired
    ClientRedisRepository tokens;

    // Shared by signIn and the logout test, so a logout posted with this session reaches the
    // session that signed in. JUnit 5 creates a new test instance, and so a new session, for each
    // test method.
    MockHttpSession session = new MockHttpSession();

    // Returns the cookies on the response even when the login is refused. The guard test sends
    // that array anyway and expects 401.
    Cookie[] signIn(String url, String username, String password) throws Exception {
        return mvc.perform(post(url).session(session).contentType(APPLICATION_JSON)
                .content("{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}"))
                .andReturn().getResponse().getCookies();
    }

    @Test
    void loginCachesTheUserAndSetsCookiesFromTheConfiguredGetters() throws Exception {
        // An absolute URL gives the request a host, and the expected cookie domain is a parent
        // domain of that host.
        Cookie[] admin = signIn("https://app.bravedex.org/001/login", ADMIN, ADMIN_PASSWORD);
        UserDetailsDto user = sessions.getInfo(1L);
        assertThat(user.getRoles()).containsExactly("ADMIN");
        // Cookie order is fixed: "oms_uid" first, then "oms_at". Later tests rely on it through
        // admin[0] and admin[1]. Both cookies last 86400 seconds (one day) and are HttpOnly and
        // Secure.
        assertThat(admin).extracting(Cookie::getName, Cookie::getValue, Cookie::getDomain, Cookie::getMaxAge,
                        Cookie::isHttpOnly, Cookie::getSecure)
                .containsExactly(tuple("oms_uid", "1", "bravedex.org", 86400, true, true),
                        tuple("oms_at", user.getToken(), "bravedex.org", 86400, true, true));
    }

    @Test
    void roleAndPermissionGuardsLetInOnlyASessionWithTheRoleOrPermission() throws Exception {
        createUser("agent", "pw", "AGENT");
        Cookie[] agent = signIn("/001/login", "agent", "pw");
        Cookie[] admin = signIn("/001/login", ADMIN, ADMIN_PASSWORD);
        Cookie[] refused = signIn("/001/login", ADMIN, "wrong");
        // Each guarded path is tried four ways: no cookies, a refused login, a user with only the
        // AGENT role, and the admin. Only the admin gets 200.
        for (String path : new String[] {"/001/role", "/001/permission"}) {
            mvc.perform(get(path)).andExpect(status().isUnauthorized());
            mvc.perform(get(path).cookie(refused)).andExpect(status().isUnauthorized());
            mvc.perform(get(path).cookie(agent)).andExpect(status().isUnauthorized());
            mvc.perform(get(path).cookie(admin)).andExpect(status().isOk());
        }
    }

    @Test
    void userAuthenticatedLetsInOnlyTheTokenCachedForTheUser() throws Exception {
        Cookie[] admin = signIn("/001/login", ADMIN, ADMIN_PASSWORD);
        mvc.perform(get("/001/authenticated").cookie(admin)).andExpect(status().isOk());
        // The right user id with a token that is not cached is refused.
        mvc.perform(get("/001/authenticated").cookie(admin[0], new Cookie("oms_at", "forged")))
                .andExpect(status().isUnauthorized());
        // The admin's real token under another user id is also refused, so the token must be the
        // one cached for that id.
        mvc.perform(get("/001/authenticated").cookie(new Cookie("oms_uid", "2"), admin[1]))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void logoutDropsTheCachedUserOfTheHttpSession() throws Exception {
        Cookie[] admin = signIn("/001/login", ADMIN, ADMIN_PASSWORD);
        // Logout uses the sign-in session and invalidates it. Afterwards even the admin's cookies
        // are refused, because the cached user is gone.
        mvc.perform(post("/001/logout").session(session)).andExpect(status().isOk());
        assertThat(session.isInvalid()).isTrue();
        mvc.perform(get("/001/authenticated").cookie(admin)).andExpect(status().isUnauthorized());
        // A session that never logged in still gets 200 on logout and is invalidated.
        MockHttpSession anonymous = new MockHttpSession();
        mvc.perform(post("/001/logout").session(anonymous)).andExpect(status().isOk());
        assertThat(anonymous.isInvalid()).isTrue();
    }

    @Test
    void tokenStoreKeepsTokensInTheConfiguredRedisDatabaseAndQueuesThemBetweenMultiAndExec() {
        String token = UUID.randomUUID().toString();
        // multi and exec are called through reflection. Between them setToken is only queued, so
        // getValue returns null until exec runs.
        ReflectionTestUtils.invokeMethod(tokens, "multi");
        tokens.setToken(token, "7");
        assertThat(tokens.getValue(token)).isNull();
        ReflectionTestUtils.invokeMethod(tokens, "exec");
        assertThat(tokens.getValue(token)).isEqualTo("7");
        // Reads Redis directly to check storage. The port comes from the "redis.port" system
        // property, or 6379 if unset. The key lives in database 1 under the "oms:token:" prefix,
        // and the value is stored as a JSON string, hence the quotes around 7.
        try (Jedis jedis = new Jedis("localhost", Integer.getInteger("redis.port", 6379))) {
            jedis.select(1);
            assertThat(jedis.get("oms:token:" + token)).isEqualTo("\"7\"");
        }
    }
}
