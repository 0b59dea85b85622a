package org.bravedex.client.redis.repo;

import java.util.Map;
import java.util.Set;

import org.bravedex.client.dto.response.UserRoleSetDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Library specific dynamic user role related Redis Repository
 */

@Repository
public class DynamicUserRoleRedisRepository extends ClientAbstractRedisRepository<String, UserRoleSetDto> {
    private static final Logger log = LoggerFactory.getLogger(DynamicUserRoleRedisRepository.class);
    /**
     * All entries share this prefix; getKey adds it, so callers pass only the suffix.
     */
    private static final String USER_REDIS_KEY = "oms:user:";

    private String getKey(String keySuffix) {
        return USER_REDIS_KEY + keySuffix;
    }

    /**
     * Method to create user - role mapping in redis
     *
     * @param key      user cookie key
     * @param userRole set of dynamic user roles
     */
    public void setInfo(String key, UserRoleSetDto userRole) {
        log.info("Setting dynamic user role details for key {}", key);
        super.set(getKey(key), userRole);
    }

    /**
     * Method to fetch user - role mapping in redis
     *
     * @param key user cookie key
     * @return set of dynamic user roles
     */
    public UserRoleSetDto getInfo(String key) {
        log.info("Getting dynamic user role details for key {}", key);
        return super.get(getKey(key));
    }

    /**
     * Method to delete user - role mapping in redis
     *
     * @param key user cookie key to be deleted
     */
    public void deleteKey(String key) {
        log.info("Deleting dynamic user role details for method signature {}", key);
        super.remove(getKey(key));
    }

    /**
     * Method to delete all user - role mapping in redis
     *
     * @param keys all user cookie key that need to be deleted
     */
    public void deleteAllKey(Set<String> keys) {
        log.info("Deleting dynamic user role details for all method signatures {}", keys);
        // Each key is removed by its own call; an empty set removes nothing.
        keys.forEach(key -> super.remove(getKey(key)));
    }

    /**
     * Method to delete and set keys of user - role mapping in redis
     *
     * @param keyValueMap map of all user cookie key and associated dynamic user roles that need to updated
     */
    public void resetAllKey(Map<String, UserRoleSetDto> keyValueMap) {
        // Only the keys in the map are deleted and written again; other stored entries stay. The
        // delete and the set are separate calls, so a reader in between can find no entry for a
        // key.
        deleteAllKey(keyValueMap.keySet());
        keyValueMap.forEach(this::setInfo);
    }

    /**
     * Method to fetch all user cookie to role mapping in redis
     *
     * @return all user cookies
     */
    public Set<String> getAllKeys() {
        log.info("Fetching all keys");
        // The pattern is the prefix followed by *, which matches every entry this repository
        // writes.
        return super.getKeys(USER_REDIS_KEY + "*");
    }
}
