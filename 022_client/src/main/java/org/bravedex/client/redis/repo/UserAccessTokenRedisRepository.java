/*
 * Stores and reads each user's current access token in Redis, through the inherited set and get,
 * under a key made of a fixed prefix and the user id.
 */
package org.bravedex.client.redis.repo;

import org.springframework.stereotype.Repository;

@Repository
public class UserAccessTokenRedisRepository extends ClientAbstractRedisRepository<String, String>{

  private static final String USER_REDIS_KEY = "oms:user:id:";

  private String getKey(Long userId) {
    return USER_REDIS_KEY + userId.toString();
  }

  public void setAccessToken(Long userId, String accessToken) {
    set(getKey(userId), accessToken);
  }

  public String getAccessToken(Long userId) {
    return get(getKey(userId));
  }

}
