/*
 * Checks the validate rules of the dynamic-role request types. It also checks that a role created
 * with only a method signature, and later given an API path by a batch update, comes back
 * correctly through OmsClientService.
 */
package org.bravedex.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

import java.util.List;

import org.bravedex.client.dto.request.BatchUpdateDynamicRole;
import org.bravedex.client.dto.request.CreateUpdateDynamicRole;
import org.bravedex.client.dto.request.UpdateDynamicRole;
import org.bravedex.client.service.OmsClientService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class Client009Test extends ApiPathRoleGuardTest {

    @Autowired
    OmsClientService omsClientService;

    @Test
    void dynamicRoleRequestsNeedAMethodSignatureOrAnApiPath() throws Exception {
        CreateUpdateDynamicRole role = new CreateUpdateDynamicRole();
        // A request with neither a method signature nor an API path fails validate with this exact
        // message.
        assertThatIllegalArgumentException().isThrownBy(role::validate)
                .withMessage("Either method signature or API path are required. Found none.");
        role.setMethodSignature("public String dynamic()");
        role.validate();
        // A signature alone is enough to validate and to create, and the new role becomes record
        // 1.
        assertThat(omsClientService.createDynamicRole(role).getCode()).isZero();
        assertThat(omsClientService.fetchDynamicRole(1L).getMethodSignature()).isEqualTo("public String dynamic()");
        UpdateDynamicRole update = new UpdateDynamicRole();
        update.setId(1L);
        BatchUpdateDynamicRole batch = new BatchUpdateDynamicRole();
        batch.setDynamicRoles(List.of(update));
        // A batch entry with only an id fails validate. Once it also has an API path, the batch
        // passes.
        assertThatIllegalArgumentException().isThrownBy(batch::validate);
        update.setApiPath(PATH);
        batch.validate();
        // A batch with no entries validates without throwing, so the rule is checked per entry.
        new BatchUpdateDynamicRole().validate();
        assertThat(omsClientService.updateBatchDynamicRole(batch).getCode()).isZero();
        // The batch update added the path to the role that was created with only a signature.
        assertThat(omsClientService.fetchDynamicRole(1L).getApiPath()).isEqualTo(PATH);
    }
}
