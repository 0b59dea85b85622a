package org.bravedex.client.service;

import com.vyom.athena.base.dto.BaseResponseDTO;
import com.vyom.athena.base.exception.TransportException;

import org.bravedex.client.dto.request.CreateUserRequestDto;
import org.bravedex.client.dto.request.LoginRequestDto;
import org.bravedex.client.dto.request.RegisterUserRequestDto;
import org.bravedex.client.dto.request.UpdateRoleRequestDto;
import org.bravedex.client.dto.request.UpdateUserRequestDto;
import org.bravedex.client.dto.response.AuthResponseDto;
import org.bravedex.client.dto.response.PermissionListDto;
import org.bravedex.client.dto.response.RoleListDto;
import org.bravedex.client.dto.response.UserDetailsDto;
import org.bravedex.client.dto.response.UserListDto;

/**
 * Service class for Client library
 */
public interface OmsClientService {

  /**
   * Register the webservice URL to which api calls should be made
   *
   * @param url the Oms webservice URL
   */
  void registerWebServiceUrl(String url, String client, String user, String password);

  /**
   * The user login method. Creates an oms session and returns the response to the caller to handle errors if any.
   *
   * @param loginRequestDto the request object for user login
   * @return the response object of user login
   * @throws TransportException will be thrown for any of the underlying errors
   */
  AuthResponseDto loginUsingPassword(LoginRequestDto loginRequestDto) throws TransportException;

  /**
   * logout the user from oms
   *
   * @return base response dto
   */
  BaseResponseDTO logoutUser();

  /**
   * Add a new user to the oms
   *
   * @param createUserRequestDto the create user request dto
   * @return the response of create user call
   * @throws TransportException will be thrown for any of the underlying errors
   */
  BaseResponseDTO addUser(CreateUserRequestDto createUserRequestDto) throws TransportException;

  /**
   * Register a new user to the oms
   *
   * @param registerUserRequestDto the register user request dto
   * @return the response of register user call
   * @throws TransportException will be thrown for any of the underlying errors
   */
  BaseResponseDTO registerUser(RegisterUserRequestDto registerUserRequestDto) throws TransportException;

  /**
   * list the already registered users
   *
   * @param role    the role of the user that needs to be listed
   * @param invited the flag to denote whether the user has been invited but not registered
   * @return the list of user details
   * @throws TransportException will be thrown for any of the underlying errors
   */
  UserListDto listUsers(String role, Boolean invited) throws TransportException;

  /**
   * get user details
   *
   * @param userId the userId of the details necessary
   * @return the details of user
   * @throws TransportException will be thrown for any of the underlying errors
   */
  UserDetailsDto getUserDetails(Long userId) throws TransportException;

  /**
   * updated user details
   *
   * @param userId               the userId of the details necessary
   * @param updateUserRequestDto the request object
   * @return the base response dto
   * @throws TransportException will be thrown for any of the underlying errors
   */
  BaseResponseDTO updateUser(Long userId, UpdateUserRequestDto updateUserRequestDto) throws TransportException;

  /**
   * delete user from oms
   *
   * @param userId the userId to be deleted
   * @return the base response dto
   */
  BaseResponseDTO deleteUser(Long userId) throws TransportException;

  /**
   * list all the role present in system
   *
   * @return the list of roles
   */
  RoleListDto listRoles() throws TransportException;

  /**
   * update role details
   *
   * @param roleId               the role id
   * @param updateRoleRequestDto the update role request
   * @return the base response dto
   * @throws TransportException will be thrown for any of the underlying errors
   */
  BaseResponseDTO updateRole(Long roleId, UpdateRoleRequestDto updateRoleRequestDto) throws TransportException;

  /**
   * list all the permission present in the system
   *
   * @return the list of permissions
   */
  PermissionListDto listPermissions() throws TransportException;

}
