/*
 * Stand-in for the platform's REST base class and its sign-in. The user comes from the HTTP Basic
 * header and must be a person of the in-memory Store; the password is not checked.
 */
package com.lanvebex.platform.restServices;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import matrix.db.Context;
import matrix.db.Store;
import matrix.util.MatrixException;

public class RestService {

	protected Context getAuthenticatedContext(HttpServletRequest request, boolean isMandatory) throws MatrixException {
		String header = request.getHeader("Authorization");
		String user = null;
		if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6))
			user = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)[0];
		if (isMandatory && Store.get().person(user) == null)
			throw new MatrixException("No signed-in user");
		return new Context(user, request.getLocale());
	}
}
