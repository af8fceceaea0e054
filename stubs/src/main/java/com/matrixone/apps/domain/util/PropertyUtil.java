/* Stand-in for the platform's RPE values: kept on the context, for the length of one request. */
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class PropertyUtil {

	public static void setRPEValue(Context ctx, String key, String value, boolean global) {
		ctx.getRPEValues().put(key, value);
	}

	public static void unsetRPEValue(Context ctx, String key, boolean global) {
		ctx.getRPEValues().remove(key);
	}

	/** "" when the value is not set. */
	public static String getRPEValue(Context ctx, String key, boolean global) {
		return ctx.getRPEValues().getOrDefault(key, "");
	}
}
