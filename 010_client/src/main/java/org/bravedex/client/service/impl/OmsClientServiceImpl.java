/*
 * Implements the remote user-administration client by turning each call into an HTTP request
 * through TransportService, against a base address set by registerWebServiceUrl. That method
 * appends /api to the given URL, keeps the client, user and password, and registers the address
 * under the api.oms name that every later request passes along. Each remote call builds its URL
 * from webUrl plus a fixed path, attaches the same three credential headers from getHeaderMap, and
 * maps the reply to the named DTO class. logoutUser stays local and delegates to
 * OmsClientUtilService.
 */
package org.bravedex.client.service.impl;

import com.vyom.athena.base.dto.BaseRequestDTO;
import com.vyom.athena.base.dto.BaseResponseDTO;
import com.vyom.athena.base.exception.TransportException;
import com.vyom.athena.base.service.TransportService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.bravedex.client.dto.request.BatchUpdateDynamicRole;
import org.bravedex.client.dto.request.CreateUpdateDynamicRole;
import org.bravedex.client.dto.request.CreateUserRequestDto;
import org.bravedex.client.dto.request.ForgotPasswordRequestDto;
import org.bravedex.client.dto.request.RegisterUserRequestDto;
import org.bravedex.client.dto.request.ResetPasswordRequestDto;
import org.bravedex.client.dto.request.UpdateRoleRequestDto;
import org.bravedex.client.dto.request.UpdateUserRequestDto;
import org.bravedex.client.dto.response.DynamicRoleBatchDto;
import org.bravedex.client.dto.response.DynamicRoleDto;
import org.bravedex.client.dto.response.PermissionListDto;
import org.bravedex.client.dto.response.RoleListDto;
import org.bravedex.client.dto.response.UserDetailsDto;
import org.bravedex.client.dto.response.UserListDto;
import org.bravedex.client.dto.response.ZoneListDto;
import org.bravedex.client.service.OmsClientService;
import org.bravedex.client.service.OmsClientUtilService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OmsClientServiceImpl implements OmsClientService {

    private static final Logger log = LoggerFactory.getLogger(OmsClientServiceImpl.class);

    /**
     * Added after the registered url, so a url u becomes u/api and each path below follows it, as
     * in u/api/user/add.
     */
    private static final String BASE_URL = "/api";
    /**
     * Passed as the last argument of every TransportService call, matching the name given to
     * registerService.
     */
    private static final String INITIALS = "api.oms";
    /**
     * Null until registerWebServiceUrl runs; a request built before then would have a URL starting
     * with the text null.
     */
    private String webUrl;
    /**
     * These three are sent as the s, au and ap headers by getHeaderMap.
     */
    private String client;
    private String user;
    private String password;

    @Autowired
    private TransportService transportService;


    @Autowired
    private OmsClientUtilService omsClientUtilService;

    @Override
    public void registerWebServiceUrl(final String url, final String client,String user,String password) {
        this.webUrl = url + BASE_URL;
        this.client = client;
        this.user = user;
        this.password = password;
        // Registration uses the full address including /api; calling this method again replaces
        // the stored address and credentials for all later calls.
        transportService.registerService(webUrl, INITIALS);
    }

    @Override
    public BaseResponseDTO logoutUser() {
        // The message below is fixed and is returned whenever this call completes without
        // throwing.
        omsClientUtilService.logoutUser();

        BaseResponseDTO baseResponseDTO = new BaseResponseDTO();
        baseResponseDTO.setMessage("User logged out successfully");
        return baseResponseDTO;
    }

    @Override
    public BaseResponseDTO addUser(CreateUserRequestDto createUserRequestDto) throws TransportException {
        // Posts the DTO as the body with the credential headers; transport failures surface as
        // TransportException.
        return transportService.executePost(webUrl + "/user/add", createUserRequestDto, getHeaderMap(), BaseResponseDTO.class, INITIALS);
    }

    @Override
    public BaseResponseDTO registerUser(RegisterUserRequestDto registerUserRequestDto) throws TransportException {
        return transportService.executePost(webUrl + "/user/register", registerUserRequestDto, getHeaderMap(), BaseResponseDTO.class, INITIALS);
    }

    @Override
    public BaseResponseDTO forgotPassword(ForgotPasswordRequestDto forgotPasswordRequestDto) throws TransportException {
        return transportService.executePost(webUrl +"/user/forgotPassword", forgotPasswordRequestDto, getHeaderMap(), BaseResponseDTO.class, INITIALS);
    }

    @Override
    public BaseResponseDTO resetPassword(ResetPasswordRequestDto resetPasswordRequestDto) throws TransportException {
        return transportService.executePost(webUrl +"/user/password/reset", resetPasswordRequestDto, getHeaderMap(), BaseResponseDTO.class, INITIALS);
    }

    @Override
    public UserListDto listUsers(String role, Boolean invited) throws TransportException {
        // Only non-null filters become query parameters, so listUsers(null, null) sends none, and
        // invited true is sent as the string true.
        final Map<String, String> params = new HashMap<>();
        if(role != null) {
            params.put("role", role);
        }
        if(invited != null) {
            params.put("invited", invited.toString());
        }
        return transportService.executeGet(webUrl +"/user/list", params, getHeaderMap(), UserListDto.class, INITIALS);

    }

    @Override
    public UserListDto listUsersRoleZoneSpecific(List<String> roleList, List<String> zoneList, Boolean invited) throws TransportException {
        // For roleList [admin, ops] the parameter becomes admin, ops with the space kept, since
        // getCommaSeparated strips only the brackets from List.toString; an empty list puts a null
        // value.
        final Map<String, String> params = new HashMap<>();
        if(roleList != null) {
            params.put("roleList", getCommaSeparated(roleList));
        }
        if(zoneList != null) {
            params.put("zoneList", getCommaSeparated(zoneList));
        }
        if(invited != null) {
            params.put("invited", invited.toString());
        }
        return transportService.executeGet(webUrl +"/user/list/role/zone", params, getHeaderMap(), UserListDto.class, INITIALS);

    }

    @Override
    public UserDetailsDto getUserDetails(Long userId) throws TransportException {
        // The id goes into the path, so a null userId throws NullPointerException from toString
        // before any request; no query parameters are sent.
        return transportService.executeGet(webUrl +"/user/details/" + userId.toString(), null, getHeaderMap(), UserDetailsDto.class, INITIALS);

    }

    @Override
    public BaseResponseDTO updateUser(Long userId, UpdateUserRequestDto updateUserRequestDto) throws TransportException {
        // The id is concatenated directly here, so a null userId yields the path segment null
        // rather than an exception.
        return transportService.executePost(webUrl +"/user/update/" + userId, updateUserRequestDto, getHeaderMap(), BaseResponseDTO.class, INITIALS);


    }

    @Override
    public BaseResponseDTO deleteUser(Long userId) throws TransportException {
        // Deletion is sent as a POST carrying an empty BaseRequestDTO body, with the id in the
        // path.
        return transportService.executePost(webUrl +"/user/delete/" +  userId, new BaseRequestDTO(), getHeaderMap(), BaseResponseDTO.class, INITIALS);
    }

    @Override
    public RoleListDto listRoles() throws TransportException {
        return transportService.executeGet(webUrl +"/role/list", null, getHeaderMap(), RoleListDto.class, INITIALS);

    }

    @Override
    public BaseResponseDTO updateRole(Long roleId, UpdateRoleRequestDto updateRoleRequestDto) throws TransportException {
        return transportService.executePost(webUrl +"/role/update/" + roleId, updateRoleRequestDto, getHeaderMap(), BaseResponseDTO.class, INITIALS);
    }

    @Override
    public PermissionListDto listPermissions() throws TransportException {
        return transportService.executeGet(webUrl +"/permission/list", null, getHeaderMap(), PermissionListDto.class, INITIALS);
    }

    @Override
    public ZoneListDto listZones() throws TransportException {
        return transportService.executeGet(webUrl +"/zone/list", null, getHeaderMap(), ZoneListDto.class, INITIALS);
    }

    @Override
    public DynamicRoleBatchDto fetchAllDynamicRole() throws TransportException {
        return transportService.executeGet(webUrl + "/role/dynamic/fetch/all", null, getHeaderMap(), DynamicRoleBatchDto.class, INITIALS);

    }

    @Override
    public DynamicRoleDto fetchDynamicRole(Long methodId) throws TransportException {
        // As with getUserDetails, a null methodId throws from toString before any request.
        return transportService.executeGet(webUrl + "/role/dynamic/" + methodId.toString(), null, getHeaderMap(), DynamicRoleDto.class, INITIALS);

    }

    @Override
    public BaseResponseDTO createDynamicRole(CreateUpdateDynamicRole createUpdateDynamicRole) throws TransportException {
        // Creation uses PUT on the collection path, while updating one entry uses POST with
        // methodId in the path.
        return transportService.executePut(webUrl + "/role/dynamic", createUpdateDynamicRole, getHeaderMap(), BaseResponseDTO.class, INITIALS);

    }

    @Override
    public BaseResponseDTO updateDynamicRole(Long methodId, CreateUpdateDynamicRole createUpdateDynamicRole) throws TransportException {
        return transportService.executePost(webUrl + "/role/dynamic/" + methodId.toString(), createUpdateDynamicRole, getHeaderMap(), BaseResponseDTO.class, INITIALS);

    }

    @Override
    public BaseResponseDTO restoreDynamicRole() throws TransportException {
        // Restore carries no data, so an empty BaseRequestDTO is posted.
        return transportService.executePost(webUrl + "/role/dynamic/restore", new BaseRequestDTO(), getHeaderMap(), BaseResponseDTO.class, INITIALS);
    }

    @Override
    public BaseResponseDTO updateBatchDynamicRole(BatchUpdateDynamicRole batchUpdateDynamicRole) throws TransportException{
        // All changes go in one POST to the update/all path.
        return transportService.executePost(webUrl + "/role/dynamic/update/all", batchUpdateDynamicRole, getHeaderMap(), BaseResponseDTO.class, INITIALS);

    }

    /**
     * Builds a fresh map on every call from the stored fields, so each request carries whatever
     * registerWebServiceUrl last set; before registration all three values are null.
     */
    private Map<String, String> getHeaderMap() {
        Map<String, String> headersMap = new HashMap<>(3);
        headersMap.put("s", client);
        headersMap.put("au", user);
        headersMap.put("ap", password);
        return headersMap;
    }

    /**
     * Joins elements by stripping brackets from the collection's toString, so [1, 2] becomes 1, 2;
     * brackets inside an element's own text are removed too, and null or empty input gives null.
     */
    private <T> String getCommaSeparated(Collection<T> idSet) {
        if(CollectionUtils.isEmpty(idSet)) {
            return null;
        }
        String set = idSet.toString();
        set = set.replace("[", "");
        set = set.replace("]", "");
        return set;
    }

    @Override
    public UserDetailsDto getSsoUserDetails(String email) throws TransportException {
        // The email goes as a query parameter rather than in the path; a null email is still put
        // into the map as a null value.
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("email",email);
        return transportService.executeGet(webUrl + "/user/sso/details", paramMap, getHeaderMap(), UserDetailsDto.class, INITIALS);
    }
}
