/*
 * Carries a batch of dynamic role updates; validate runs each entry's own check and accepts a null
 * list.
 */
package org.bravedex.client.dto.request;

import com.vyom.athena.base.dto.BaseRequestDTO;

import java.util.List;

import lombok.Data;

@Data
public class BatchUpdateDynamicRole extends BaseRequestDTO {

	List<UpdateDynamicRole> dynamicRoles;

	public void validate() {
		if (dynamicRoles != null) {
			dynamicRoles.forEach(UpdateDynamicRole::validate);
		}
	}
	
}
