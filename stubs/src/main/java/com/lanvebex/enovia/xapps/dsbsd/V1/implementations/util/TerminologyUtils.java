/* Stand-in for the platform's terminology limits, counted in the in-memory Store. */
package com.lanvebex.enovia.xapps.dsbsd.V1.implementations.util;

import com.matrixone.apps.domain.util.PropertyUtil;

import matrix.db.Context;
import matrix.db.Store;

public class TerminologyUtils {
	private static final int MAX_TERMINOLOGIES = 20;

	/** Refuses one more Terminology past the limit, unless the RPE CHECK_BS_LIMIT is "false". */
	public static void checkIfMaxTerminologyLimitReached(Context ctx) throws BSDException {
		if (!"false".equalsIgnoreCase(PropertyUtil.getRPEValue(ctx, "CHECK_BS_LIMIT", true))
				&& Store.get().find("Terminology", "*").size() >= MAX_TERMINOLOGIES)
			throw new BSDException("No more than " + MAX_TERMINOLOGIES + " Terminologies can exist", 403);
	}
}
