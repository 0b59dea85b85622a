package org.bravedex.support;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.servlet.http.Cookie;

import org.bravedex.client.dto.request.LoginRequestDto;
import org.bravedex.client.dto.response.AuthResponseDto;
import org.bravedex.oms.OmsServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

/**
 * A module's variant as a client service runs it: real Redis (database 1, port -Dredis.port or 6379), a fresh OMS
 * stand-in on a free port registered with the module's OmsClientService, MockMvc over the module's aspects.
 * The OmsClientService is called by name: its version is the module's.
 */
@SpringBootTest(classes = ClientTestApplication.class, properties = {
        "spring.main.allow-circular-references=true",
        "spring.redis.oms.host=localhost",
        "spring.redis.oms.port=${redis.port:6379}",
        "spring.redis.oms.database=1",
        "spring.redis.oms.pool.max-active=8",
        "spring.redis.oms.pool.min-idle=0",
        "spring.redis.oms.pool.max-idle=8",
        "sso.redirect.url=https://sso.example.test/login"})
@AutoConfigureMockMvc
public abstract class ClientTest {

    protected static final String CLIENT = "test";
    protected static final String ADMIN = "admin";
    protected static final String ADMIN_PASSWORD = "secret";

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ApplicationContext context;

    protected OmsServer oms;

    protected String omsUrl;

    @BeforeEach
    void startOmsAndCleanRedis() throws IOException {
        oms = new OmsServer(CLIENT, ADMIN, ADMIN_PASSWORD);
        omsUrl = "http://localhost:" + oms.start(0);
        // The bean is called by name so that the module's own implementation is registered with
        // the new URL.
        ReflectionTestUtils.invokeMethod(context.getBean("omsClientServiceImpl"), "registerWebServiceUrl", omsUrl, CLIENT,
                ADMIN, ADMIN_PASSWORD);
        try (RedisConnection connection = context.getBean("clientRedisConnectionFactory",
                RedisConnectionFactory.class).getConnection()) {
            // Flushing database 1 before each test keeps cached sessions and role sets from
            // leaking between tests.
            connection.serverCommands().flushDb();
        }
    }

    @AfterEach
    void stopOms() {
        oms.stop();
    }

    /**
     * Adds a registered user to the OMS stand-in, as OMS's admin would, and answers its id.
     */
    protected Long createUser(String username, String password, String... roles) {
        callOms(HttpMethod.POST, "/user/add", Map.of("username", username, "email", username + "@example.test",
                "roles", roles));
        callOms(HttpMethod.POST, "/user/register", Map.of("username", username, "password", password));
        // The id is found by scanning the list for the username. It throws if the user is missing.
        return ((List<?>) callOms(HttpMethod.GET, "/user/list", null).get("users")).stream().map(Map.class::cast)
                .filter(user -> username.equals(user.get("username")))
                .map(user -> ((Number) user.get("id")).longValue()).findFirst().orElseThrow();
    }

    /**
     * Deletes a key from the client's Redis database, as its expiry or an eviction would.
     */
    protected void expire(String key) {
        try (RedisConnection connection = context.getBean("clientRedisConnectionFactory",
                RedisConnectionFactory.class).getConnection()) {
            // The key is encoded with the platform's default charset.
            connection.keyCommands().del(key.getBytes());
        }
    }

    /**
     * Builds a request or answer DTO of the module's version from its JSON fields.
     */
    protected static <T> T dto(Class<T> type, Map<String, ?> fields) {
        // A default ObjectMapper fails on fields the DTO does not declare.
        return new ObjectMapper().convertValue(fields, type);
    }

    /**
     * Logs in through the module's OmsClientService and answers the cookies that @PostAuthenticate sets.
     */
    protected Cookie[] login(String username, String password) {
        LoginRequestDto loginRequestDto = new LoginRequestDto();
        loginRequestDto.setUsername(username);
        loginRequestDto.setPassword(password);
        AuthResponseDto auth = ReflectionTestUtils.invokeMethod(context.getBean("omsClientServiceImpl"),
                "loginUsingPassword", loginRequestDto);
        // oms_uid always comes first; tests read index 0 as the user id.
        return new Cookie[] {new Cookie("oms_uid", String.valueOf(auth.getUserId())),
                new Cookie("oms_at", auth.getAccessToken())};
    }

    private Map<?, ?> callOms(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("s", CLIENT);
        headers.add("au", ADMIN);
        headers.add("ap", ADMIN_PASSWORD);
        Map<?, ?> answer = new RestTemplate().exchange(omsUrl + "/api" + path, method, new HttpEntity<>(body, headers),
                Map.class).getBody();
        // A missing or non-zero code throws, so setup stops at the first refused call.
        if (!Integer.valueOf(0).equals(answer.get("code"))) {
            throw new IllegalStateException("OMS refused " + path + ": " + answer.get("message"));
        }
        return answer;
    }
}
