/*
 * Maps an access token to a user id, stored as a Redis string under oms:token: followed by the
 * token, with no expiry set.
 */
package org.bravedex.client.redis.repo;

import org.springframework.stereotype.Repository;

@Repository public class ClientRedisRepository extends ClientAbstractRedisRepository<String, String> {

    private static final String TOKEN_REDIS_KEY = "oms:token:";

    private String getKey(String keySuffix) {
        return TOKEN_REDIS_KEY + keySuffix;
    }

    public void setToken(String token, String userId) {
        super.set(getKey(token), userId);
    }

    public String getValue(String token) {
        return super.get(getKey(token));
    }

}
