/*
 * Exposes one route per library feature: most return a fixed string, so only the annotation on
 * them decides who gets through, and the rest pass straight to OmsClientService, OmsSessionService
 * or the dynamic role repository. syncDynamicRoles is the one route with its own logic, turning
 * OMS's dynamic role list into a map keyed by API path.
 */
package org.bravedex.example;

import com.vyom.athena.base.dto.BaseResponseDTO;
import com.vyom.athena.base.exception.TransportException;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bravedex.client.aspect.annotation.HasPermission;
import org.bravedex.client.aspect.annotation.HasRole;
import org.bravedex.client.aspect.annotation.PostAuthenticate;
import org.bravedex.client.aspect.annotation.UserAuthenticated;
import org.bravedex.client.dto.enums.UserAuthType;
import org.bravedex.client.dto.enums.UserPermission;
import org.bravedex.client.dto.enums.UserRole;
import org.bravedex.client.dto.request.LoginRequestDto;
import org.bravedex.client.dto.response.AuthResponseDto;
import org.bravedex.client.dto.response.DynamicRoleDto;
import org.bravedex.client.dto.response.OmsSession;
import org.bravedex.client.dto.response.UserRoleSetDto;
import org.bravedex.client.redis.repo.DynamicUserRoleRedisRepository;
import org.bravedex.client.service.OmsClientService;
import org.bravedex.client.service.OmsSessionService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * One endpoint per job of the library.
 */
@RestController
public class ExampleController {

    @Autowired
    private OmsClientService omsClientService;

    @Autowired
    private OmsSessionService omsSessionService;

    @Autowired
    private DynamicUserRoleRedisRepository dynamicUserRoleRedisRepository;

    @Autowired
    private SystemTask systemTask;

    @PostMapping("/login")
    @PostAuthenticate
    public AuthResponseDto login(@RequestBody LoginRequestDto loginRequestDto) throws TransportException {
        return omsClientService.loginUsingPassword(loginRequestDto);
    }

    @PostMapping("/logout")
    public BaseResponseDTO logout() {
        return omsClientService.logoutUser();
    }

    /**
     * With /staff below, shows both sides of HasRole: include ADMIN here, exclude ADMIN there.
     */
    @GetMapping("/admin")
    @HasRole(include = UserRole.ADMIN, isDynamic = false)
    public String admin() {
        return "admins only";
    }

    @GetMapping("/staff")
    @HasRole(exclude = UserRole.ADMIN, isDynamic = false)
    public String staff() {
        return "any role but admin";
    }

    /**
     * Admins, and whom the dynamic role of GET/dynamic adds or removes.
     */
    @GetMapping("/dynamic")
    @HasRole(include = UserRole.ADMIN)
    public String dynamic() {
        return "admins and the dynamic role";
    }

    /**
     * Caches OMS's dynamic roles in Redis, keyed by their API path (HTTP method and path, e.g. GET/dynamic).
     */
    @PostMapping("/dynamic/sync")
    @HasRole(include = UserRole.ADMIN, isDynamic = false)
    public Map<String, UserRoleSetDto> syncDynamicRoles() throws TransportException {
        // Entries without an API path are dropped because the path is the map key; a path that
        // occurs twice makes toMap throw IllegalStateException, so nothing reaches the repository.
        Map<String, UserRoleSetDto> roleSets = omsClientService.fetchAllDynamicRole().getDynamicRoles().stream()
                .filter(dynamicRole -> dynamicRole.getApiPath() != null)
                .collect(Collectors.toMap(DynamicRoleDto::getApiPath, dynamicRole -> {
                    UserRoleSetDto roleSet = new UserRoleSetDto();
                    // A null role list stays null instead of becoming an empty set; a present list
                    // is copied into a HashSet, so duplicate roles collapse.
                    roleSet.setIncludedRoles(dynamicRole.getIncludeRoles() == null ? null
                            : new HashSet<>(dynamicRole.getIncludeRoles()));
                    roleSet.setExcludedRoles(dynamicRole.getExcludeRoles() == null ? null
                            : new HashSet<>(dynamicRole.getExcludeRoles()));
                    return roleSet;
                }));
        // Example: OMS returns GET/dynamic with include roles [ADMIN] and no exclude roles, plus
        // one entry with no path; the map and the response hold only GET/dynamic, included
        // [ADMIN], excluded null.
        dynamicUserRoleRedisRepository.resetAllKey(roleSets);
        return roleSets;
    }

    @GetMapping("/permission")
    @HasPermission(include = UserPermission.TEST_PERMISSION)
    public String permission() {
        return "holders of TEST_PERMISSION";
    }

    /**
     * UserAuthenticatedAspect wraps this route; if the request's cookies fail isAuthorized it sets
     * status 401 and this body is skipped.
     */
    @GetMapping("/auth/session")
    @UserAuthenticated
    public String omsSessionAuth() {
        return "OMS session";
    }

    /**
     * This and the next two routes differ from /auth/session only in the auth type named on the
     * annotation.
     */
    @GetMapping("/auth/sha")
    @UserAuthenticated(authType = UserAuthType.SHA_AUTH)
    public String shaAuth() {
        return "SHA token";
    }

    @GetMapping("/auth/admin")
    @UserAuthenticated(authType = UserAuthType.ADMIN_AUTH)
    public String adminAuth() {
        return "admin headers";
    }

    @GetMapping("/auth/admin-session")
    @UserAuthenticated(authType = UserAuthType.ADMIN_SESSION)
    public String adminSessionAuth() {
        return "admin session";
    }

    @GetMapping("/session")
    public OmsSession session() {
        return omsSessionService.getSession();
    }

    @GetMapping("/mock-session")
    public OmsSession mockSession() {
        // supplyAsync runs currentSession on a common ForkJoinPool thread with no request bound in
        // RequestContextHolder, calling through the SystemTask bean so advice on MockSession can
        // apply; join blocks and rethrows failures inside CompletionException.
        return CompletableFuture.supplyAsync(systemTask::currentSession).join();
    }
}
