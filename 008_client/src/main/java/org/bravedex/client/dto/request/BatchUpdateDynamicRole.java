/*
 * Batch request: @Valid checks each UpdateDynamicRole inside, and a null list fails @NotNull.
 */
package org.bravedex.client.dto.request;

import com.vyom.athena.base.dto.BaseRequestDTO;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class BatchUpdateDynamicRole extends BaseRequestDTO {

    @Valid
    @NotNull
    List<UpdateDynamicRole> dynamicRoles;
}
