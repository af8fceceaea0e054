/*
 * Registers TerminologyResource as the only service class under this application path.
 */
package com.lanvebex.TerminologyRestServices.resource;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath(value = "/resources/v1/TerminologyManagement")
public class TerminologyConfig extends ModelerBase {
	
	public Class<?>[] getServices() {
		return new Class[]{TerminologyResource.class};
	}


}
