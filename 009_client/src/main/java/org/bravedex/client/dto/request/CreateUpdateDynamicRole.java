/*
 * Request body for a dynamic role rule keyed by method signature or API path; validate throws only
 * when both keys are null, so empty strings pass.
 */
package org.bravedex.client.dto.request;

import com.vyom.athena.base.dto.BaseRequestDTO;

import java.util.List;

import lombok.Data;

import org.bravedex.client.dto.enums.UserRole;

@Data
public class CreateUpdateDynamicRole extends BaseRequestDTO {

	private String methodSignature;
	
	private String apiPath;
	
	private List<UserRole> includeRoles;
	
	private List<UserRole> excludeRoles;

	public void validate() {
		if (methodSignature == null && apiPath == null) {
			throw new IllegalArgumentException("Either method signature or API path are required. Found none.");
		}
	}
	
}
