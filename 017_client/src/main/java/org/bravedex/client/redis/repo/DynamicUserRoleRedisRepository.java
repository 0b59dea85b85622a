/*
 * Stores UserRoleSetDto values under keys formed by prefixing a method signature with a fixed
 * namespace, using the set, get and remove operations inherited from
 * ClientAbstractRedisRepository. It offers single-entry write, read and delete, plus a bulk delete
 * and a reset that removes and then rewrites each key in a map.
 */
package org.bravedex.client.redis.repo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bravedex.client.dto.response.UserRoleSetDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class DynamicUserRoleRedisRepository extends ClientAbstractRedisRepository<String, UserRoleSetDto> {
    private static final Logger log = LoggerFactory.getLogger(DynamicUserRoleRedisRepository.class);

    private final static String USER_REDIS_KEY = "oms:user:";

    /**
     * For a signature text S, the key is the prefix immediately followed by S, with no separator
     * added.
     */
    private String getKey(String methodSignature) {
        return USER_REDIS_KEY + methodSignature;
    }

    public void setInfo(String methodSignature, UserRoleSetDto info) {
        log.info("Setting dynamic user role details for method signature {}", methodSignature);
        set(getKey(methodSignature), info);
    }

    public UserRoleSetDto getInfo(String methodSignature) {
        log.info("Getting dynamic user role details for method signature {}", methodSignature);
        return get(getKey(methodSignature));
    }

    public void deleteKey(String methodSignature) {
        log.info("Deleting dynamic user role details for method signature {}", methodSignature);
        remove(getKey(methodSignature));
    }

    public void deleteAllKey(List<String> methodSignatureList) {
        log.info("Deleting dynamic user role details for all method signatures {}", methodSignatureList);
        methodSignatureList.forEach(methodSignature -> remove(getKey(methodSignature)));
    }

    /**
     * Deletes every key in the map before writing any, so entries are replaced rather than merged.
     * Keys absent from the map are left untouched, and between the two passes a reader may find no
     * entry.
     */
    public void resetAllKey(Map<String, UserRoleSetDto> methodSignatureMap) {
        deleteAllKey(new ArrayList<>(methodSignatureMap.keySet()));
        methodSignatureMap.forEach(this::setInfo);
    }

}
