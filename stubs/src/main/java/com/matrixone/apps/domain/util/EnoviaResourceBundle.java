/* Stand-in for the platform's string tables: a ResourceBundle lookup on the class path. */
package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.ResourceBundle;

import matrix.db.Context;

public class EnoviaResourceBundle {

	public static String getProperty(Context ctx, String bundle, Locale locale, String key) {
		return ResourceBundle.getBundle(bundle, locale).getString(key);
	}
}
