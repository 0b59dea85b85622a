/*
 * Client for the OMS web service: each call builds a URL under the registered base, sends it
 * through TransportService and maps the reply onto a DTO. registerWebServiceUrl must run first,
 * since it sets the base URL and the client credentials that later calls read. Login, add-user and
 * register-user send the stored client, user and password as headers s, au and ap; the other calls
 * send no headers. A login reply is handed to OmsClientUtilService so the user's details are
 * cached locally, while logout only ends the local session and makes no remote call.
 */
package org.bravedex.client.service.impl;

import com.vyom.athena.base.dto.BaseRequestDTO;
import com.vyom.athena.base.dto.BaseResponseDTO;
import com.vyom.athena.base.exception.TransportException;
import com.vyom.athena.base.service.TransportService;

import java.util.HashMap;
import java.util.Map;

import org.bravedex.client.dto.request.CreateUserRequestDto;
import org.bravedex.client.dto.request.LoginRequestDto;
import org.bravedex.client.dto.request.RegisterUserRequestDto;
import org.bravedex.client.dto.request.UpdateRoleRequestDto;
import org.bravedex.client.dto.request.UpdateUserRequestDto;
import org.bravedex.client.dto.response.AuthResponseDto;
import org.bravedex.client.dto.response.LoginResponseDto;
import org.bravedex.client.dto.response.PermissionListDto;
import org.bravedex.client.dto.response.RoleListDto;
import org.bravedex.client.dto.response.UserDetailsDto;
import org.bravedex.client.dto.response.UserListDto;
import org.bravedex.client.service.OmsClientService;
import org.bravedex.client.service.OmsClientUtilService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service implementation for client library
 */
@Service
public class OmsClientServiceImpl implements OmsClientService {

    private static final Logger log = LoggerFactory.getLogger(OmsClientServiceImpl.class);

    /**
     * Appended to the registered URL, so a URL U yields requests such as U/api/user/login.
     */
    private static final String BASE_URL = "/api";
    /**
     * Key under which the base URL is registered with TransportService and which is passed on
     * every request.
     */
    private static final String INITIALS = "api.oms";

    /**
     * Null until registerWebServiceUrl runs; a call before that builds a URL beginning with the
     * text null.
     */
    private String webUrl;
    /**
     * Stored for the login, add and register headers; a later registerWebServiceUrl call replaces
     * all four values for every caller of this singleton service.
     */
    private String client;
    private String user;
    private String password;

    @Autowired
    private TransportService transportService;

    @Autowired
    private OmsClientUtilService omsClientUtilService;

    @Override
    public void registerWebServiceUrl(String url, String client, String user, String password) {
        this.webUrl = url + BASE_URL;
        this.client = client;
        this.user = user;
        this.password = password;
        // Registers the full base URL, already including /api, under INITIALS.
        transportService.registerService(webUrl, INITIALS);
    }

    @Override
    public AuthResponseDto loginUsingPassword(LoginRequestDto loginRequestDto) throws TransportException {
        // Capacity 3 matches the three credential headers.
        Map<String, String> headersMap = new HashMap<>(3);
        headersMap.put("s", client);
        headersMap.put("au", user);
        headersMap.put("ap", password);

        LoginResponseDto loginResponse =
                transportService.executePost(webUrl + "/user/login", loginRequestDto, headersMap, LoginResponseDto.class, INITIALS);
        // The raw reply is not returned: createOmsSession caches the user info on code 0 and
        // otherwise carries the code and message through, leaving id and token empty.
        return omsClientUtilService.createOmsSession(loginResponse);
    }

    @Override
    public BaseResponseDTO logoutUser() {
        // Only the local session is invalidated, and the result always carries the success message
        // because there is no remote reply to report.
        omsClientUtilService.logoutUser();
        BaseResponseDTO baseResponseDTO = new BaseResponseDTO();
        baseResponseDTO.setMessage("User logged out successfully");
        return baseResponseDTO;
    }

    @Override
    public BaseResponseDTO addUser(CreateUserRequestDto createUserRequestDto) throws TransportException {
        Map<String, String> headersMap = new HashMap<>(3);
        headersMap.put("s", client);
        headersMap.put("au", user);
        headersMap.put("ap", password);
        return transportService.executePost(webUrl + "/user/add", createUserRequestDto, headersMap, BaseResponseDTO.class, INITIALS);
    }

    @Override
    public BaseResponseDTO registerUser(RegisterUserRequestDto registerUserRequestDto) throws TransportException {
        Map<String, String> headersMap = new HashMap<>(3);
        headersMap.put("s", client);
        headersMap.put("au", user);
        headersMap.put("ap", password);
        return transportService.executePost(webUrl + "/user/register", registerUserRequestDto, headersMap, BaseResponseDTO.class, INITIALS);
    }

    @Override
    public UserListDto listUsers(String role, Boolean invited) throws TransportException {
        // Only non-null filters become query parameters: role ADMIN with invited null sends just
        // role=ADMIN, and both null sends an empty map.
        Map<String, String> params = new HashMap<>();
        if (role != null) {
            params.put("role", role);
        }
        if (invited != null) {
            params.put("invited", invited.toString());
        }
        return transportService.executeGet(webUrl + "/user/list", params, null, UserListDto.class, INITIALS);
    }

    @Override
    public UserDetailsDto getUserDetails(Long userId) throws TransportException {
        // userId must not be null here, because toString is called on it directly.
        return transportService.executeGet(webUrl + "/user/details/" + userId.toString(), null, null, UserDetailsDto.class, INITIALS);
    }

    @Override
    public BaseResponseDTO updateUser(Long userId, UpdateUserRequestDto updateUserRequestDto) throws TransportException {
        return transportService.executePost(webUrl + "/user/update/" + userId, updateUserRequestDto, null, BaseResponseDTO.class, INITIALS);
    }

    @Override
    public BaseResponseDTO deleteUser(Long userId) throws TransportException {
        // Deletion is a POST with an empty BaseRequestDTO body and the id in the path.
        return transportService.executePost(webUrl + "/user/delete/" + userId, new BaseRequestDTO(), null, BaseResponseDTO.class, INITIALS);
    }

    @Override
    public RoleListDto listRoles() throws TransportException {
        return transportService.executeGet(webUrl + "/role/list", null, null, RoleListDto.class, INITIALS);
    }

    @Override
    public BaseResponseDTO updateRole(Long roleId, UpdateRoleRequestDto updateRoleRequestDto) throws TransportException {
        return transportService.executePost(webUrl + "/role/update/" + roleId, updateRoleRequestDto, null, BaseResponseDTO.class, INITIALS);
    }

    @Override
    public PermissionListDto listPermissions() throws TransportException {
        return transportService.executeGet(webUrl + "/permission/list", null, null, PermissionListDto.class, INITIALS);
    }

}
