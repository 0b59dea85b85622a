/*
 * Maps an email address to its access token string through the inherited set and get methods,
 * keying each entry as a fixed prefix followed by the email.
 */
package org.bravedex.client.redis.repo;

import org.springframework.stereotype.Repository;

@Repository
public class UserAccessTokenRedisRepository extends ClientAbstractRedisRepository<String,String>{

    private static final String USER_REDIS_KEY = "oms:user:email:";

    private String getKey(String email) {
        return USER_REDIS_KEY + email;
    }

    public void setAccessToken(String email, String accessToken) {
        set(getKey(email), accessToken);
    }

    public String getAccessToken(String email) {
        return get(getKey(email));
    }
}
