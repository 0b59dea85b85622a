// Stand-in for the OMS server (the user, role and session service), which can't be had here: a small HTTP server
// that keeps its users, roles, permissions, zones and dynamic roles in memory and answers the paths under /api that
// the OmsClientServiceImpl versions call, in the JSON of their DTOs. Every answer carries code 0 on success, else a
// code and a message.
package org.bravedex.oms;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bravedex.client.dto.request.CreateUserRequestDto;
import org.bravedex.client.dto.request.ForgotPasswordRequestDto;
import org.bravedex.client.dto.request.LoginRequestDto;
import org.bravedex.client.dto.request.RegisterUserRequestDto;
import org.bravedex.client.dto.request.ResetPasswordRequestDto;
import org.bravedex.client.dto.request.UpdateUserRequestDto;
import org.bravedex.client.dto.response.UserDetailsDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmsServer {

    private static final Logger log = LoggerFactory.getLogger(OmsServer.class);

    private static final String COMMA_SPACE_REGEX = "\\s*,\\s*";

    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private final List<Route> routes = new ArrayList<>();

    private final String client;
    private final String adminUser;
    private final String adminPassword;

    private final Map<Long, UserDetailsDto> users = new LinkedHashMap<>();
    private final Map<Long, String> passwords = new HashMap<>();
    private final Map<Long, String> resetTokens = new HashMap<>();
    private final Map<Long, String> roles = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> rolePermissions = new HashMap<>();
    private final Map<Long, String> permissions = new LinkedHashMap<>();
    private final List<String> zones = Arrays.asList("NORTH", "SOUTH", "EAST", "WEST");
    private final Map<Long, Map<String, Object>> dynamicRoles = new LinkedHashMap<>();
    private long nextUserId = 1;
    private long nextDynamicRoleId = 1;

    private HttpServer server;

    /**
     * @param client        the client source that the s header must name
     * @param adminUser     the first user, an ADMIN; the au header must name it
     * @param adminPassword its password; the ap header must carry it
     */
    public OmsServer(String client, String adminUser, String adminPassword) {
        this.client = client;
        this.adminUser = adminUser;
        this.adminPassword = adminPassword;
        permissions.put(1L, "TEST_PERMISSION");
        for (String role : Arrays.asList("ADMIN", "AGENT", "DEMAND_AGENT", "SUPPLY_AGENT", "KYC_AGENT")) {
            long id = roles.size() + 1L;
            roles.put(id, role);
            rolePermissions.put(id, new LinkedHashSet<>());
        }
        rolePermissions.get(1L).add(1L);
        UserDetailsDto admin = new UserDetailsDto();
        admin.setUsername(adminUser);
        admin.setFirstName(adminUser);
        admin.setEmail(adminUser + "@oms.example");
        admin.setRoles(new LinkedHashSet<>(Arrays.asList("ADMIN")));
        admin.setZones(new LinkedHashSet<>(zones));
        passwords.put(addUser(admin), adminPassword);
        defineRoutes();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: OmsServer PORT CLIENT ADMIN_USER ADMIN_PASSWORD");
            System.exit(2);
        }
        new OmsServer(args[1], args[2], args[3]).start(Integer.parseInt(args[0]));
    }

    /**
     * Starts listening on the port (0: a free one) and answers the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api", this::handle);
        server.start();
        log.info("OMS stand-in listening on port {}", server.getAddress().getPort());
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The reset token last mailed to a user by forgotPassword, as the user would read it.
     */
    public synchronized String mailedResetToken(String username) {
        return findUser(u -> username.equals(u.getUsername())).map(u -> resetTokens.get(u.getId())).orElse(null);
    }

    private void defineRoutes() {
        route("POST", "/user/login", (m, r) -> login(r.body(LoginRequestDto.class)));
        route("POST", "/user/add", (m, r) -> addUser(r.body(CreateUserRequestDto.class)));
        route("POST", "/user/register", (m, r) -> register(r.body(RegisterUserRequestDto.class)));
        route("POST", "/user/forgotPassword", (m, r) -> forgotPassword(r.body(ForgotPasswordRequestDto.class)));
        route("POST", "/user/password/reset", (m, r) -> resetPassword(r.body(ResetPasswordRequestDto.class)));
        route("GET", "/user/list", (m, r) -> listUsers(r.params));
        route("GET", "/user/list/role/zone", (m, r) -> listUsersRoleZone(r.params));
        route("GET", "/user/details/(\\d+)", (m, r) -> details(user(Long.valueOf(m.group(1)))));
        route("GET", "/user/sso/details", (m, r) -> details(userWhere(u -> Objects.equals(u.getEmail(),
                r.params.get("email")))));
        route("POST", "/user/update/(\\d+)", (m, r) -> updateUser(user(Long.valueOf(m.group(1))),
                r.body(UpdateUserRequestDto.class)));
        route("POST", "/user/update", (m, r) -> {
            UpdateUserRequestDto update = r.body(UpdateUserRequestDto.class);
            return updateUser(userNamed(update.getUsername()), update);
        });
        route("POST", "/user/delete/(\\d+)", (m, r) -> deleteUser(user(Long.valueOf(m.group(1)))));
        route("GET", "/user/delete", (m, r) -> deleteUser(userNamed(r.params.get("username"))));
        route("GET", "/role/list", (m, r) -> ok("roles", roles));
        route("POST", "/role/update/(\\d+)", (m, r) -> updateRole(Long.valueOf(m.group(1)), r.body(Map.class)));
        route("POST", "/role/update", (m, r) -> error(400, "Role id is required"));
        route("GET", "/permission/list", (m, r) -> ok("permissions", permissions));
        route("GET", "/zone/list", (m, r) -> ok("zones", zones));
        route("PUT", "/role/dynamic", (m, r) -> saveDynamicRole(null, r.body(Map.class)));
        route("POST", "/role/dynamic/restore", (m, r) -> {
            dynamicRoles.clear();
            return ok("message", "Dynamic roles restored");
        });
        route("POST", "/role/dynamic/update/all", (m, r) -> updateDynamicRoles(r.body(Map.class)));
        route("POST", "/role/dynamic/update", (m, r) -> saveDynamicRole(dynamicRoleKeyed(r.body(Map.class)),
                r.body(Map.class)));
        route("POST", "/role/dynamic/(\\d+)", (m, r) -> saveDynamicRole(dynamicRole(Long.valueOf(m.group(1))),
                r.body(Map.class)));
        route("GET", "/role/dynamic/fetch/all", (m, r) -> ok("dynamicRoles", dynamicRoles.values()));
        route("GET", "/role/dynamic/(?:fetch/)?(\\d+)", (m, r) -> {
            Map<String, Object> answer = new LinkedHashMap<>(dynamicRole(Long.valueOf(m.group(1))));
            answer.put("code", 0);
            return answer;
        });
    }

    private Object login(LoginRequestDto request) {
        UserDetailsDto user = findUser(u -> u.getUsername().equals(request.getUsername())).orElse(null);
        if (user == null || request.getPassword() == null || !request.getPassword().equals(passwords.get(user.getId()))) {
            return error(401, "Wrong username or password");
        }
        user.setToken(UUID.randomUUID().toString());
        Map<String, Object> answer = ok("userId", user.getId());
        answer.put("accessToken", user.getToken());
        answer.put("userInfo", view(user, true));
        return answer;
    }

    private Object addUser(CreateUserRequestDto request) {
        required(request.getUsername(), "username");
        if (findUser(u -> u.getUsername().equals(request.getUsername())).isPresent()) {
            throw new OmsException(409, "User " + request.getUsername() + " exists");
        }
        UserDetailsDto user = new UserDetailsDto();
        user.setUsername(request.getUsername());
        user.setFirstName(request.getFirstName());
        user.setLastName(request.getLastName());
        user.setEmail(request.getEmail());
        user.setPhoneNumber(request.getPhoneNumber());
        user.setRoles(known(request.getRoles(), roles.values(), "role"));
        user.setZones(known(request.getZones(), zones, "zone"));
        addUser(user);
        return ok("message", "User " + user.getUsername() + " invited");
    }

    private Object register(RegisterUserRequestDto request) {
        required(request.getPassword(), "password");
        UserDetailsDto user = userNamed(request.getUsername());
        if (passwords.containsKey(user.getId())) {
            throw new OmsException(409, "User " + user.getUsername() + " is registered already");
        }
        passwords.put(user.getId(), request.getPassword());
        return ok("message", "User " + user.getUsername() + " registered");
    }

    private Object forgotPassword(ForgotPasswordRequestDto request) {
        UserDetailsDto user = userNamed(request.getUsername());
        String token = UUID.randomUUID().toString();
        resetTokens.put(user.getId(), token);
        log.info("Mail to {}: your password reset token is {}", user.getEmail(), token);
        return ok("message", "Password reset token sent");
    }

    private Object resetPassword(ResetPasswordRequestDto request) {
        required(request.getPassword(), "password");
        UserDetailsDto user = userNamed(request.getUsername());
        if (request.getToken() == null || !request.getToken().equals(resetTokens.get(user.getId()))) {
            return error(401, "Invalid password reset token");
        }
        resetTokens.remove(user.getId());
        passwords.put(user.getId(), request.getPassword());
        user.setToken(null);
        return ok("message", "Password reset");
    }

    private Object listUsers(Map<String, String> params) {
        Predicate<UserDetailsDto> filter = invited(params.get("invited"));
        if (params.get("role") != null) {
            filter = filter.and(u -> u.getRoles().contains(params.get("role")));
        }
        if (params.get("isActive") != null) {
            filter = filter.and(u -> passwords.containsKey(u.getId()) == Boolean.parseBoolean(params.get("isActive")));
        }
        return users(filter);
    }

    private Object listUsersRoleZone(Map<String, String> params) {
        Predicate<UserDetailsDto> filter = invited(params.get("invited"));
        if (params.get("roleList") != null) {
            List<String> roleList = Arrays.asList(params.get("roleList").split(COMMA_SPACE_REGEX));
            filter = filter.and(u -> u.getRoles().stream().anyMatch(roleList::contains));
        }
        if (params.get("zoneList") != null) {
            List<String> zoneList = Arrays.asList(params.get("zoneList").split(COMMA_SPACE_REGEX));
            filter = filter.and(u -> u.getZones().stream().anyMatch(zoneList::contains));
        }
        return users(filter);
    }

    private Predicate<UserDetailsDto> invited(String invited) {
        return u -> invited == null || passwords.containsKey(u.getId()) != Boolean.parseBoolean(invited);
    }

    private Object users(Predicate<UserDetailsDto> filter) {
        return ok("users", users.values().stream().filter(filter).map(u -> view(u, false)).collect(Collectors.toList()));
    }

    private Object details(UserDetailsDto user) {
        return view(user, false);
    }

    private Object updateUser(UserDetailsDto user, UpdateUserRequestDto request) {
        if (request.getUsername() != null && !request.getUsername().equals(user.getUsername())
                && findUser(u -> u.getUsername().equals(request.getUsername())).isPresent()) {
            throw new OmsException(409, "User " + request.getUsername() + " exists");
        }
        if (request.getUsername() != null) {
            user.setUsername(request.getUsername());
        }
        if (request.getFirstName() != null) {
            user.setFirstName(request.getFirstName());
        }
        if (request.getLastName() != null) {
            user.setLastName(request.getLastName());
        }
        if (request.getEmail() != null) {
            user.setEmail(request.getEmail());
        }
        if (request.getPhoneNumber() != null) {
            user.setPhoneNumber(request.getPhoneNumber());
        }
        if (request.getRoles() != null) {
            user.setRoles(known(request.getRoles(), roles.values(), "role"));
        }
        if (request.getZones() != null) {
            user.setZones(known(request.getZones(), zones, "zone"));
        }
        return ok("message", "User " + user.getUsername() + " updated");
    }

    private Object deleteUser(UserDetailsDto user) {
        users.remove(user.getId());
        passwords.remove(user.getId());
        resetTokens.remove(user.getId());
        return ok("message", "User " + user.getUsername() + " deleted");
    }

    private Object updateRole(Long roleId, Map<?, ?> request) {
        if (!roles.containsKey(roleId)) {
            throw new OmsException(404, "No role " + roleId);
        }
        Set<Long> permissionIds = new LinkedHashSet<>();
        for (Object id : (Collection<?>) request.get("permissionIds")) {
            Long permissionId = ((Number) id).longValue();
            if (!permissions.containsKey(permissionId)) {
                throw new OmsException(400, "No permission " + permissionId);
            }
            permissionIds.add(permissionId);
        }
        rolePermissions.put(roleId, permissionIds);
        return ok("message", "Role " + roles.get(roleId) + " updated");
    }

    private Map<String, Object> dynamicRoleKeyed(Map<?, ?> request) {
        return dynamicRoles.values().stream()
                .filter(d -> request.get("apiPath") != null ? request.get("apiPath").equals(d.get("apiPath"))
                        : Objects.equals(request.get("methodSignature"), d.get("methodSignature")))
                .findFirst().orElse(null);
    }

    private Object saveDynamicRole(Map<String, Object> dynamicRole, Map<?, ?> request) {
        if (request.get("methodSignature") == null && request.get("apiPath") == null) {
            throw new OmsException(400, "Either method signature or API path are required");
        }
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("id", dynamicRole == null ? nextDynamicRoleId++ : dynamicRole.get("id"));
        for (String field : Arrays.asList("methodSignature", "apiPath", "includeRoles", "excludeRoles")) {
            saved.put(field, request.get(field));
        }
        known(roleNames(saved.get("includeRoles")), roles.values(), "role");
        known(roleNames(saved.get("excludeRoles")), roles.values(), "role");
        dynamicRoles.put((Long) saved.get("id"), saved);
        return ok("message", "Dynamic role " + saved.get("id") + " saved");
    }

    private Object updateDynamicRoles(Map<?, ?> request) {
        List<?> batch = (List<?>) request.get("dynamicRoles");
        required(batch, "dynamicRoles");
        batch.forEach(update -> dynamicRole(((Number) ((Map<?, ?>) update).get("id")).longValue()));
        batch.forEach(update -> saveDynamicRole(dynamicRole(((Number) ((Map<?, ?>) update).get("id")).longValue()),
                (Map<?, ?>) update));
        return ok("message", batch.size() + " dynamic roles updated");
    }

    private Map<String, Object> dynamicRole(Long id) {
        Map<String, Object> dynamicRole = dynamicRoles.get(id);
        if (dynamicRole == null) {
            throw new OmsException(404, "No dynamic role " + id);
        }
        return dynamicRole;
    }

    private Set<String> roleNames(Object roleList) {
        return roleList == null ? null : ((Collection<?>) roleList).stream().map(String::valueOf)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private long addUser(UserDetailsDto user) {
        user.setId(nextUserId++);
        users.put(user.getId(), user);
        return user.getId();
    }

    private UserDetailsDto user(Long id) {
        return userWhere(u -> u.getId().equals(id));
    }

    private UserDetailsDto userNamed(String username) {
        required(username, "username");
        return userWhere(u -> u.getUsername().equals(username));
    }

    private UserDetailsDto userWhere(Predicate<UserDetailsDto> predicate) {
        return findUser(predicate).orElseThrow(() -> new OmsException(404, "No such user"));
    }

    private Optional<UserDetailsDto> findUser(Predicate<UserDetailsDto> predicate) {
        return users.values().stream().filter(predicate).findFirst();
    }

    /**
     * The user as OMS shows it: the permissions of its roles, and its token only to the login that made it.
     */
    private UserDetailsDto view(UserDetailsDto user, boolean withToken) {
        UserDetailsDto view = mapper.convertValue(user, UserDetailsDto.class);
        view.setToken(withToken ? user.getToken() : null);
        view.setPermissions(roles.entrySet().stream().filter(role -> user.getRoles().contains(role.getValue()))
                .flatMap(role -> rolePermissions.get(role.getKey()).stream()).map(permissions::get)
                .collect(Collectors.toCollection(LinkedHashSet::new)));
        return view;
    }

    private Set<String> known(Set<String> names, Collection<String> catalogue, String kind) {
        Set<String> known = names == null ? new LinkedHashSet<>() : new LinkedHashSet<>(names);
        for (String name : known) {
            if (!catalogue.contains(name)) {
                throw new OmsException(400, "No " + kind + " " + name);
            }
        }
        return known;
    }

    private static void required(Object value, String field) {
        if (value == null) {
            throw new OmsException(400, field + " is required");
        }
    }

    private static Map<String, Object> ok(String field, Object value) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 0);
        answer.put(field, value);
        return answer;
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("message", message);
        return answer;
    }

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), handler));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api".length());
        Request request = new Request(exchange);
        Object answer = null;
        int status = 404;
        for (Route route : routes) {
            Matcher matcher = route.path.matcher(path);
            if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                status = 200;
                try {
                    answer = clientAccepted(exchange) ? route.handler.handle(matcher, request)
                            : error(401, "Client credentials refused");
                } catch (OmsException e) {
                    answer = error(e.code, e.getMessage());
                } catch (IOException | RuntimeException e) {
                    answer = error(400, "Bad request: " + e.getMessage());
                }
                break;
            }
        }
        log.info("{} {} -> {}", exchange.getRequestMethod(), exchange.getRequestURI(), status);
        byte[] body = answer == null ? new byte[0] : mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A caller that sends the client headers must send the ones this server was started with.
     */
    private boolean clientAccepted(HttpExchange exchange) {
        String source = exchange.getRequestHeaders().getFirst("s");
        String user = exchange.getRequestHeaders().getFirst("au");
        String password = exchange.getRequestHeaders().getFirst("ap");
        if (source == null && user == null && password == null) {
            return true;
        }
        return client.equals(source) && adminUser.equals(user) && adminPassword.equals(password);
    }

    private interface Handler {
        Object handle(Matcher matcher, Request request) throws IOException;
    }

    private static class Route {
        private final String method;
        private final Pattern path;
        private final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    private class Request {
        private final Map<String, String> params = new HashMap<>();
        private final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
                }
            }
            body = exchange.getRequestBody().readAllBytes();
        }

        <T> T body(Class<T> type) throws IOException {
            if (body.length == 0) {
                throw new OmsException(400, "A request body is required");
            }
            return mapper.readValue(body, type);
        }
    }

    private static class OmsException extends RuntimeException {
        private final int code;

        OmsException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
