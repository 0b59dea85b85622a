/*
 * Caches each user's details as JSON under oms:user: plus the numeric user id, and logs every
 * read, write and delete by id.
 */
package org.bravedex.client.redis.repo;

import org.bravedex.client.dto.response.UserDetailsDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository public class ClientUserDetailsRedisRepository
        extends ClientAbstractRedisRepository<String, UserDetailsDto> {

    private static final Logger log = LoggerFactory.getLogger(ClientUserDetailsRedisRepository.class);

    private static final String USER_REDIS_KEY = "oms:user:";

    /**
     * For example, id 42 gives oms:user:42; a null id throws on toString.
     */
    private String getKey(Long userId) {
        return USER_REDIS_KEY + userId.toString();
    }

    public void setInfo(Long userId, UserDetailsDto info) {
        log.info("Setting user details for user id {}", userId);
        super.set(getKey(userId), info);
    }

    public UserDetailsDto getInfo(Long userId) {
        log.info("Getting user details for user id {}", userId);
        // Returns null when nothing is cached for the id.
        return super.get(getKey(userId));
    }

    public void deleteKey(Long userId) {
        log.info("Deleting user details for user id {}", userId);
        super.remove(getKey(userId));
    }

}
