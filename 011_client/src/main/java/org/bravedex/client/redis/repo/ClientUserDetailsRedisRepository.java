package org.bravedex.client.redis.repo;

import org.bravedex.client.dto.response.UserDetailsDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Redis cache of UserDetailsDto entries. Each entry is keyed by either a user id or an access
 * token, both under the same prefix.
 */
@Repository
public class ClientUserDetailsRedisRepository extends ClientAbstractRedisRepository<String, UserDetailsDto> {

    private static final Logger log = LoggerFactory.getLogger(ClientUserDetailsRedisRepository.class);

    /**
     * Ids and tokens share one namespace. User id 42 and a token "42" both give the key
     * "oms:user:42".
     */
    private static final String USER_REDIS_KEY = "oms:user:";

    /**
     * Generates the redis key for user repository.
     * @param userId: User's id
     * @return redis key
     */
    private String getKey(final Long userId) {
        // A null userId throws NullPointerException here. A null token in the String overload
        // gives the key "oms:user:null".
        return USER_REDIS_KEY + userId.toString();
    }

    /**
     * Generates the redis key for user repository.
     * @param token: access token
     * @return redis key
     */
    private String getKey(final String token) {
        return USER_REDIS_KEY + token;
    }

    /**
     * Sets the user details with key in redis.
     * @param userId: user's id
     * @param info: User's details
     */
    public void setInfo(final Long userId, final UserDetailsDto info){
        log.info("Setting user details for user id {}", userId);
        set(getKey(userId), info);
    }

    /**
     * Sets the user details with key in redis.
     * @param accessToken: user's access token
     * @param info: User's details
     */
    public void setInfo(final String accessToken, final UserDetailsDto info){
        set(getKey(accessToken), info);
    }

    /**
     * Gets the user details from redis.
     * @param userId: user's id
     */
    public UserDetailsDto getInfo(final Long userId){
        log.info("Getting user details for user id {}", userId);
        return get(getKey(userId));
    }

    /**
     * Gets the user details from redis.
     * @param accessToken: user's access token
     */
    public UserDetailsDto getInfo(final String accessToken) {
        return get(getKey(accessToken));
    }

    /**
     * Deletes the user details from redis.
     * @param userId: user's id
     */
    public void deleteKey(final Long userId){
        log.info("Deleting user details for user id {}", userId);
        remove(getKey(userId));
    }

    public void deleteKey(final String accessToken){
        remove(getKey(accessToken));
    }

}
