package org.bravedex.client.service;

import com.vyom.athena.base.dto.BaseResponseDTO;
import com.vyom.athena.base.exception.TransportException;

import java.util.List;

import org.bravedex.client.dto.request.BatchUpdateDynamicRole;
import org.bravedex.client.dto.request.CreateUpdateDynamicRole;
import org.bravedex.client.dto.request.CreateUserRequestDto;
import org.bravedex.client.dto.request.ForgotPasswordRequestDto;
import org.bravedex.client.dto.request.LoginRequestDto;
import org.bravedex.client.dto.request.RegisterUserRequestDto;
import org.bravedex.client.dto.request.ResetPasswordRequestDto;
import org.bravedex.client.dto.request.UpdateRoleRequestDto;
import org.bravedex.client.dto.request.UpdateUserRequestDto;
import org.bravedex.client.dto.response.AuthResponseDto;
import org.bravedex.client.dto.response.DynamicRoleBatchDto;
import org.bravedex.client.dto.response.DynamicRoleDto;
import org.bravedex.client.dto.response.PermissionListDto;
import org.bravedex.client.dto.response.RoleListDto;
import org.bravedex.client.dto.response.UserDetailsDto;
import org.bravedex.client.dto.response.UserListDto;
import org.bravedex.client.dto.response.ZoneListDto;

/**
 * API to call other micro-services defined using Oms Micro-service
 */


public interface OmsClientService {
    /**
     * Method to register url of Oms Micro-Service
     *
     * @param url url for Oms micro-service e.g. localhost
     */

    void registerWebServiceUrl(String url, String client, String user, String password);

    /**
     * Method to login a specific user using Password
     *
     * @param loginRequestDto Login request to Oms Service
     * @return Session DTO for user
     */
    AuthResponseDto loginUsingPassword(LoginRequestDto loginRequestDto) throws TransportException;

    /**
     * Method to logout from current Oms Session
     *
     * @return BaseResponseDTO with status of logout request
     */
    BaseResponseDTO logoutUser();

    /**
     * Method to add a user
     *
     * @param createUserRequestDto Create User Request DTO request to Oms Service
     * @return BaseResponse with status of add user request
     */
    BaseResponseDTO addUser(CreateUserRequestDto createUserRequestDto) throws TransportException;

    /**
     * Method to register a user
     *
     * @param registerUserRequestDto Register User Request DTO request to Oms Service
     * @return BaseResponse with status of register user request
     */
    BaseResponseDTO registerUser(RegisterUserRequestDto registerUserRequestDto) throws TransportException;

    /**
     * Method to forgot password of a user
     *
     * @param forgotPasswordRequestDto Forgot Password Request DTO request to Oms Service
     * @return BaseResponse with status of forgot password request
     */
    BaseResponseDTO forgotPassword(ForgotPasswordRequestDto forgotPasswordRequestDto) throws TransportException;

    /**
     * Method to reset password of a user
     *
     * @param resetPasswordRequestDto Reset Password Request DTO request to Oms Service
     * @return BaseResponse with status of reset password request
     */
    BaseResponseDTO resetPassword(ResetPasswordRequestDto resetPasswordRequestDto) throws TransportException;

    /**
     * Method to fetch list of user specific to role or invited status
     *
     * @param role    specific role for which list of user is required
     * @param invited specific invited status of user for which list is required
     * @return User List DTO containing list of user based on request
     */
    UserListDto listUsers(String role, Boolean invited) throws TransportException;

    /**
     * Method to fetch list of user specific to user role or zone
     *
     * @param roleList specific role list for which list is required
     * @param zoneList specific zone list for which list is required
     * @param invited  specific invited status of user for which list is required
     * @return User List DTO containing list of user based on request
     */
    UserListDto listUsersRoleZoneSpecific(List<String> roleList, List<String> zoneList, Boolean invited) throws TransportException;

    /**
     * Method to fetch information of a particular user
     *
     * @param userId id of the user whose information is required
     * @return User Details DTO containing information of the user
     */
    UserDetailsDto getUserDetails(Long userId) throws TransportException;

    /**
     * Method to update information of a particular user
     *
     * @param userId               id of the user whose information is to be updated
     * @param updateUserRequestDto information of user required to be updated
     * @return BaseResponse with status of update request
     */
    BaseResponseDTO updateUser(Long userId, UpdateUserRequestDto updateUserRequestDto) throws TransportException;

    /**
     * Method to delete information of a particular user
     *
     * @param userId id of the user who needs to be deleted
     * @return BaseResponse with status of delete request
     */
    BaseResponseDTO deleteUser(Long userId) throws TransportException;

    /**
     * Method to fetch list of all the roles
     *
     * @return Role List DTO containing list of all roles
     */
    RoleListDto listRoles() throws TransportException;

    /**
     * Method to update information of a particular role
     *
     * @param roleId               id of role to be updated
     * @param updateRoleRequestDto update role request updated to be mapped for that particular role
     * @return BaseResponse with status of update request
     */
    BaseResponseDTO updateRole(Long roleId, UpdateRoleRequestDto updateRoleRequestDto) throws TransportException;

    /**
     * Method to fetch list of all the permissions
     *
     * @return Permission List DTO containing list of all permissions
     */
    PermissionListDto listPermissions() throws TransportException;

    /**
     * Method to fetch list of all the zones
     *
     * @return Zone List DTO containing list of all zones
     */
    ZoneListDto listZones() throws TransportException;

    /**
     * Method to fetch list of all dynamic roles on method
     *
     * @return List of all dynamic roles
     */
    DynamicRoleBatchDto fetchAllDynamicRole() throws TransportException;

    /**
     * Method to fetch information about an existing dynamic role
     *
     * @param methodId method id of the api endpoint whose information is required
     * @return information of dynamic role
     */
    DynamicRoleDto fetchDynamicRole(Long methodId) throws TransportException;

    /**
     * Method to create dynamic role for an api endpoint
     *
     * @param createUpdateDynamicRole create dynamic role request
     * @return BaseResponse with status of update request
     */
    BaseResponseDTO createDynamicRole(CreateUpdateDynamicRole createUpdateDynamicRole) throws TransportException;

    /**
     * Method to update dynamic role of an api endpoint
     *
     * @param methodId                 method id of the api endpoint whose information is required
     * @param createUpdateDynamicRole  update dynamic role request
     * @return BaseResponse with status of update request
     */
    BaseResponseDTO updateDynamicRole(Long methodId, CreateUpdateDynamicRole createUpdateDynamicRole) throws TransportException;

    /**
     * Method to force update dynamic role of all api endpoints
     *
     * @return BaseResponse with status of update request
     */
    BaseResponseDTO restoreDynamicRole() throws TransportException;

    /**
     * Method to update dynamic role of multiple api endpoint
     *
     * @param batchUpdateDynamicRole update dynamic role of multiple api request
     * @return BaseResponse with status of update request
     */
    BaseResponseDTO updateBatchDynamicRole(BatchUpdateDynamicRole batchUpdateDynamicRole) throws TransportException;
}
