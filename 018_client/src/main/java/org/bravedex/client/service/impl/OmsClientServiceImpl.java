/*
 * Forwards user operations to the remote API through the shared TransportService.
 * registerWebServiceUrl stores the base URL and the client's credentials and registers the URL
 * under a fixed key. The login, add and register calls then post to paths under that URL with the
 * same credential headers. A login response goes to OmsClientUtilService, which caches the user's
 * details and builds the token reply.
 */
package org.bravedex.client.service.impl;

import com.vyom.athena.base.dto.BaseResponseDTO;
import com.vyom.athena.base.exception.TransportException;
import com.vyom.athena.base.service.TransportService;

import java.util.HashMap;
import java.util.Map;

import org.bravedex.client.dto.request.CreateUserRequestDto;
import org.bravedex.client.dto.request.LoginRequestDto;
import org.bravedex.client.dto.request.RegisterUserRequestDto;
import org.bravedex.client.dto.response.AuthResponseDto;
import org.bravedex.client.dto.response.LoginResponseDto;
import org.bravedex.client.service.OmsClientService;
import org.bravedex.client.service.OmsClientUtilService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @link org.bravedex.client.service.OmsClientService
 */

@Service
public class OmsClientServiceImpl implements OmsClientService {

    private static final Logger log = LoggerFactory.getLogger(OmsClientServiceImpl.class);

    /**
     * Suffix added to the registered URL, so a base of X gives X/api and login posts to
     * X/api/user/login.
     */
    private static final String BASE_URL = "/api";
    /**
     * Each executePost passes the same key that registerWebServiceUrl registered the URL under.
     */
    private static final String INITIALS = "api.oms";

    /**
     * Set only by registerWebServiceUrl, which must run before any remote call, or the paths and
     * headers are built from null.
     */
    private String webUrl;
    private String client;
    private String user;
    private String password;

    @Autowired
    private TransportService transportService;

    @Autowired
    private OmsClientUtilService omsClientUtilService;

    @Override
    public void registerWebServiceUrl(String webServiceUrl, String clientId, String user, String password) {
        this.webUrl = webServiceUrl + BASE_URL;
        this.client = clientId;
        this.user = user;
        this.password = password;
        transportService.registerService(webUrl, INITIALS);
    }

    @Override
    public AuthResponseDto loginUsingPassword(LoginRequestDto loginRequestDto) throws TransportException {
        Map<String, String> headersMap = new HashMap<>(3);
        // Client id, user and password go in headers named s, au and ap, the same in all three
        // remote calls.
        headersMap.put("s", client);
        headersMap.put("au", user);
        headersMap.put("ap", password);
        LoginResponseDto loginResponse = transportService.executePost(this.webUrl + "/user/login", loginRequestDto, headersMap, LoginResponseDto.class, INITIALS);
        // Code 0 caches the user info and returns the token and user id; any other code returns
        // only the code and message.
        return omsClientUtilService.createOmsSession(loginResponse);
    }

    @Override
    public BaseResponseDTO logoutUser() {
        // No remote call: only the Redis entry is deleted, and only when the request's cookies
        // pass the token check; the success message is returned either way.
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
        return transportService.executePost(this.webUrl + "/user/add", createUserRequestDto, headersMap, BaseResponseDTO.class, INITIALS);
    }

    @Override
    public BaseResponseDTO registerUser(RegisterUserRequestDto registerUserRequestDto) throws TransportException {
        Map<String, String> headersMap = new HashMap<>(3);
        headersMap.put("s", client);
        headersMap.put("au", user);
        headersMap.put("ap", password);
        return transportService.executePost(this.webUrl + "/user/register", registerUserRequestDto, headersMap, BaseResponseDTO.class, INITIALS);
    }

}
