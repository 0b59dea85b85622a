package org.bravedex.client.redis.repo;

import org.springframework.stereotype.Repository;

@Repository public class ClientRedisRepository extends ClientAbstractRedisRepository<String, String> {

    private static final String TEST_REDIS_KEY = "oms:token:";

    private String getKey(String keySuffix) {
        String key = TEST_REDIS_KEY + keySuffix;
        return key;
    }

    public void setToken(String token, String userId) {
        super.set(getKey(token), userId);
    }

    public String getValue(String x) {
        return super.get(getKey(x));
    }

}
