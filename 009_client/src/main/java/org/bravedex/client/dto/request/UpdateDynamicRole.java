/*
 * One batch entry identified by id; validate throws only when both keys are null, and id's NotNull
 * is left to a bean validator.
 */
package org.bravedex.client.dto.request;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

import org.bravedex.client.dto.enums.UserRole;

@Data
public class UpdateDynamicRole {

	@NotNull
	private Long id; 
	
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
