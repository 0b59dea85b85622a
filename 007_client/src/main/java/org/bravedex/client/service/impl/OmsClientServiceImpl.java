/*
 * Implements the client by forwarding each remote call to the shared TransportService under the
 * "api.oms" key. registerWebServiceUrl stores the base address with "/api" appended, plus the
 * credentials, in instance fields and registers that address with the transport. The remote
 * methods append an endpoint path to the stored address, so registration must run before them.
 * Login, add and register send the stored credentials as headers, while the list, update, delete
 * and role calls send none. Login hands its response to OmsClientUtilService to build the session,
 * and logout works only through that service.
 */
package org.bravedex.client.service.impl;

import com.vyom.athena.base.dto.BaseResponseDTO;
import com.vyom.athena.base.exception.TransportException;
import com.vyom.athena.base.service.TransportService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.bravedex.client.dto.request.CreateUserRequestDto;
import org.bravedex.client.dto.request.LoginRequestDto;
import org.bravedex.client.dto.request.RegisterUserRequestDto;
import org.bravedex.client.dto.request.UpdateRoleRequestDto;
import org.bravedex.client.dto.request.UpdateUserRequestDto;
import org.bravedex.client.dto.response.AuthResponseDto;
import org.bravedex.client.dto.response.LoginResponseDto;
import org.bravedex.client.service.OmsClientService;
import org.bravedex.client.service.OmsClientUtilService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The type Oms client service impl.
 */
@Service
public class OmsClientServiceImpl implements OmsClientService {

    private static final Logger log = LoggerFactory.getLogger(OmsClientServiceImpl.class);
    private static final String BASE_URL = "/api";
    private static final String INITIALS = "api.oms";
    /**
     * These four fields are set only by registerWebServiceUrl and read by later calls; as a
     * singleton Spring bean, a second registration replaces them for every caller.
     */
    private String webUrl;
    private String client;
    private String user;
    private String password;
    @Autowired
    private TransportService transportService;

    @Autowired
    private OmsClientUtilService omsClientUtilService;

    /**
     * Register web service url.
     *
     * @param url      the url
     * @param client   the client
     * @param username the user name
     * @param password the password
     */
    @Override
    public void registerWebServiceUrl(String url, String client, String username, String password) {
        // For example, url "svc" gives webUrl "svc/api", so login later posts to
        // "svc/api/user/login".
        this.webUrl = url + BASE_URL;
        this.client = client;
        this.user = username;
        this.password = password;
        // Every transport call below passes this same INITIALS key.
        transportService.registerService(this.webUrl, INITIALS);
    }

    /**
     * Login user authentication using password response dto.
     *
     * @param loginRequestDto the login request dto
     * @return the authentication login response dto
     * @throws TransportException the transport exception
     */
    @Override
    public AuthResponseDto loginUsingPassword(final LoginRequestDto loginRequestDto) throws TransportException {

        // Initial capacity 3 becomes a table of 4 with load factor 0.75, giving threshold 3, so
        // the three header entries fit without a resize.
        Map<String, String> headersMap = new HashMap<>(3);
        headersMap.put("s", client);
        headersMap.put("au", user);
        headersMap.put("ap", password);

        // The login DTO is the POST body, and the reply is read as LoginResponseDto before being
        // turned into the session result.
        LoginResponseDto loginResponse = transportService.executePost(
                webUrl + "/user/login",
                loginRequestDto, headersMap, LoginResponseDto.class, INITIALS);

        // Store the session object
        return omsClientUtilService.createOmsSession(loginResponse);
    }

    /**
     * Logout user response dto.
     *
     * @return the response dto
     */
    @Override
    public BaseResponseDTO logoutUser() {
        // Session cleanup is left to the util service; the server is not contacted.
        omsClientUtilService.logoutUser();

        // The reply is built locally, so its message is fixed and not taken from any server
        // answer.
        BaseResponseDTO baseResponseDTO = new BaseResponseDTO();
        baseResponseDTO.setMessage("User logged out successfully");
        return baseResponseDTO;
    }

    @Override
    public BaseResponseDTO addUser(CreateUserRequestDto createUserRequestDto) throws TransportException {

        // Headers are rebuilt on each call, so they always reflect the latest registration.
        Map<String, String> headersMap = new HashMap<>(3);
        headersMap.put("s", client);
        headersMap.put("au", user);
        headersMap.put("ap", password);

        return transportService.executePost(
                webUrl + "/user/add",
                createUserRequestDto, headersMap, BaseResponseDTO.class, INITIALS);
    }

    @Override
    public BaseResponseDTO registerUser(RegisterUserRequestDto registerUserRequestDto) throws TransportException {

        Map<String, String> headersMap = new HashMap<>(3);
        headersMap.put("s", client);
        headersMap.put("au", user);
        headersMap.put("ap", password);

        return transportService.executePost(
                webUrl + "/user/register",
                registerUserRequestDto, headersMap, BaseResponseDTO.class, INITIALS);
    }

    @Override
    public BaseResponseDTO listUsers(Boolean isActive) throws TransportException {

        // A null flag leaves the map empty, so no filter is sent; Boolean.TRUE is sent as "true".
        Map<String, String> parameters = new HashMap<>();
        if (isActive != null) {
            parameters.put("isActive", isActive.toString());
        }

        // Null headers: unlike add and register, no credentials go with this request.
        return transportService.executeGet(
                webUrl + "/user/list",
                parameters, null, BaseResponseDTO.class, INITIALS);
    }

    @Override
    public BaseResponseDTO updateUser(UpdateUserRequestDto updateUserRequestDto) throws TransportException {

        // The DTO is the POST body, and no credential headers are attached.
        return transportService.executePost(
                webUrl + "/user/update",
                updateUserRequestDto, null, BaseResponseDTO.class, INITIALS);
    }

    @Override
    public BaseResponseDTO deleteUser(String username) throws TransportException {

        // The username travels as a "username" request parameter in an immutable single-entry map.
        return transportService.executeGet(
                webUrl + "/user/delete",
                Collections.singletonMap("username", username), null, BaseResponseDTO.class, INITIALS);
    }

    @Override
    public BaseResponseDTO listRoles() throws TransportException {

        // Both parameters and headers are null, so only the path is requested.
        return transportService.executeGet(
                webUrl + "/role/list",
                null, null, BaseResponseDTO.class, INITIALS);
    }

    @Override
    public BaseResponseDTO updateRole(UpdateRoleRequestDto updateRoleRequestDto) throws TransportException {

        // Same shape as updateUser: the DTO is the POST body, with no headers.
        return transportService.executePost(
                webUrl + "/role/update",
                updateRoleRequestDto, null, BaseResponseDTO.class, INITIALS);
    }

}
