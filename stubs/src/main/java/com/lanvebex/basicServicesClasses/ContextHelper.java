/* Stand-in for the platform's context helper. A stand-in context holds no connection to release. */
package com.lanvebex.basicServicesClasses;

import matrix.db.Context;

public class ContextHelper {

	public static void shutdownContext(Context context) {
		if (context != null)
			context.getRPEValues().clear();
	}
}
