/*
 * Calls the remote user service through the shared TransportService and passes the login reply to
 * OmsClientUtilService, which caches the user details and builds the response.
 * registerWebServiceUrl stores the base URL and service credentials in fields. It must run before
 * loginUsingPassword, which reads those fields on every request. A later registration overwrites
 * the earlier one.
 */
package org.bravedex.client.service.impl;

import com.vyom.athena.base.exception.TransportException;
import com.vyom.athena.base.service.TransportService;

import java.util.HashMap;
import java.util.Map;

import org.bravedex.client.dto.request.LoginRequestDto;
import org.bravedex.client.dto.response.AuthResponseDto;
import org.bravedex.client.dto.response.LoginResponseDto;
import org.bravedex.client.service.OmsClientService;
import org.bravedex.client.service.OmsClientUtilService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service public class OmsClientServiceImpl implements OmsClientService {

    private static final Logger log = LoggerFactory.getLogger(OmsClientServiceImpl.class);

    private static final String BASE_URL = "/api";
    private static final String INITIALS = "api.oms";

    private String webUrl;
    private String client;
    private String user;
    private String password;

    @Autowired private TransportService transportService;

    @Autowired private OmsClientUtilService omsClientUtilService;

    @Override public void registerWebServiceUrl(String url, String client, String username, String password) {
        // /api is appended here, so a login posts to the given url plus /api/user/login; the name
        // api.oms ties the registration to each later post.
        this.webUrl = url + BASE_URL;
        this.client = client;
        this.user = username;
        this.password = password;
        this.transportService.registerService(this.webUrl, INITIALS);
    }

    @Override public AuthResponseDto loginUsingPassword(LoginRequestDto loginRequestDto) throws TransportException {
        // The three headers carry the client name, user name and password saved at registration.
        Map<String, String> headersMap = new HashMap<String, String>(3);
        headersMap.put("s", this.client);
        headersMap.put("au", this.user);
        headersMap.put("ap", this.password);
        LoginResponseDto loginResponse =
                this.transportService.executePost(this.webUrl + "/user/login", loginRequestDto,
                        headersMap, LoginResponseDto.class, INITIALS);
        return omsClientUtilService.storeDetailsInRedis(loginResponse);
    }

    @Override public void logoutUser() {
        omsClientUtilService.logoutUser();
    }

}
