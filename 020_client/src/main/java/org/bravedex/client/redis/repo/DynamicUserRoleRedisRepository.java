/*
 * Caches one UserRoleSetDto per method signature in Redis, using the set, get, remove and getKeys
 * operations of ClientAbstractRedisRepository. Each public method turns a bare signature into its
 * key through getKey, except getAllKeys, which returns full prefixed keys.
 */
package org.bravedex.client.redis.repo;

import java.util.Map;
import java.util.Set;

import org.bravedex.client.dto.response.UserRoleSetDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class DynamicUserRoleRedisRepository extends ClientAbstractRedisRepository<String, UserRoleSetDto>{
	
	private static final Logger log = LoggerFactory.getLogger(DynamicUserRoleRedisRepository.class);
	
	/**
	 * Every key written here starts with this prefix, and getAllKeys matches it with a trailing
	 * wildcard.
	 */
	private static final String USER_REDIS_KEY = "oms:user:";

	/**
	 * For example, the signature save(Order) becomes the key oms:user:save(Order).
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
	
	/**
	 * An empty set removes nothing, and each key is removed with its own call.
	 */
	public void deleteAllKey(Set<String> methodSignatureList) {
		log.info("Deleting dynamic user role details for all method signatures {}", methodSignatureList);
		methodSignatureList.forEach(methodSignature -> remove(getKey(methodSignature)));
	}
	
	/**
	 * Deletes first and then rewrites through setInfo, so only signatures present in the map are
	 * touched.
	 */
	public void resetAllKey(Map<String, UserRoleSetDto> methodSignatureMap) {
		deleteAllKey(methodSignatureMap.keySet());
		methodSignatureMap.forEach(this::setInfo);
	}
	
	/**
	 * The returned keys already carry the prefix, so passing them to getInfo or deleteKey would
	 * prefix them twice.
	 */
	public Set<String> getAllKeys(){
		log.info("Fetching all keys");
		return getKeys(USER_REDIS_KEY + "*");
	}

}
