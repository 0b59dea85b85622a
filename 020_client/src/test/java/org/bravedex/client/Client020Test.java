/*
 * Checks DynamicUserRoleRedisRepository's single-key and bulk calls against Redis. Stored keys
 * carry the "oms:user:" prefix added to each key the tests pass in.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.bravedex.client.dto.enums.UserRole.KYC_AGENT;
import static org.bravedex.client.dto.enums.UserRole.AGENT;

import java.util.Map;
import java.util.Set;

import org.bravedex.client.dto.enums.UserRole;
import org.bravedex.client.dto.response.UserRoleSetDto;
import org.bravedex.client.redis.repo.DynamicUserRoleRedisRepository;
import org.bravedex.support.ClientTest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class Client020Test extends ClientTest {

    @Autowired
    DynamicUserRoleRedisRepository repository;

    static UserRoleSetDto roles(Set<UserRole> included, Set<UserRole> excluded) {
        UserRoleSetDto roles = new UserRoleSetDto();
        roles.setIncludedRoles(included);
        roles.setExcludedRoles(excluded);
        return roles;
    }

    @Test
    void roleSetIsCachedInRedisReadBackAndDeleted() {
        // Write and read use the same unprefixed key, and the read compares equal by value.
        repository.setInfo("GET/a", roles(Set.of(AGENT), Set.of(KYC_AGENT)));
        assertThat(repository.getInfo("GET/a")).isEqualTo(roles(Set.of(AGENT), Set.of(KYC_AGENT)));
        // A key that was never written reads as null.
        assertThat(repository.getInfo("GET/b")).isNull();
        repository.deleteKey("GET/a");
        assertThat(repository.getInfo("GET/a")).isNull();
    }

    @Test
    void resetAllKeyReplacesTheGivenSetsAndDeleteAllKeyDropsThem() {
        repository.setInfo("GET/a", roles(Set.of(AGENT), null));
        repository.setInfo("GET/b", roles(Set.of(AGENT), null));
        // resetAllKey writes only the keys in its map: "GET/a" is replaced, "GET/c" is added, and
        // "GET/b" is left as it was.
        repository.resetAllKey(Map.of("GET/a", roles(null, Set.of(AGENT)), "GET/c", roles(Set.of(KYC_AGENT), null)));
        assertThat(repository.getInfo("GET/a")).isEqualTo(roles(null, Set.of(AGENT)));
        // getAllKeys returns the full Redis keys with the prefix, while the other calls take keys
        // without it.
        assertThat(repository.getAllKeys()).containsExactlyInAnyOrder("oms:user:GET/a", "oms:user:GET/b", "oms:user:GET/c");
        // deleteAllKey also takes the keys without the prefix.
        repository.deleteAllKey(Set.of("GET/a", "GET/b"));
        assertThat(repository.getAllKeys()).containsExactly("oms:user:GET/c");
    }
}
