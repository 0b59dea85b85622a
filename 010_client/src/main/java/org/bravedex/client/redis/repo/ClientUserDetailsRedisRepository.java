/*
 * Stores, reads and removes UserDetailsDto values by access token through the set, get and remove
 * methods inherited from ClientAbstractRedisRepository, each keyed by a fixed prefix plus the
 * token.
 */
package org.bravedex.client.redis.repo;

import org.bravedex.client.dto.response.UserDetailsDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class ClientUserDetailsRedisRepository extends ClientAbstractRedisRepository<String, UserDetailsDto> {

    private static final Logger log = LoggerFactory.getLogger(ClientUserDetailsRedisRepository.class);

    private static final String USER_REDIS_KEY = "oms:user:sessionId:";


    /**
     * Token abc123 maps to key oms:user:sessionId:abc123; setInfo, getInfo and deleteKey all go
     * through here so they address the same entry.
     */
    private String getKey(String token) {
        return USER_REDIS_KEY + token;
    }

    public void setInfo(String accessToken, UserDetailsDto info) {
        set(getKey(accessToken), info);
    }

    public UserDetailsDto getInfo(String accessToken) {
        return get(getKey(accessToken));
    }

    public void deleteKey(String accessToken) {
        remove(getKey(accessToken));
    }
}
