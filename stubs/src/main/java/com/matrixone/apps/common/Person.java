/* Stand-in for the platform's person: "First Last" of a person of the in-memory Store. */
package com.matrixone.apps.common;

import java.util.Map;

import matrix.db.Context;
import matrix.db.Store;
import matrix.util.MatrixException;

public class Person {

	public static String getDisplayName(Context ctx, String name) throws MatrixException {
		Map<String, String> person = Store.get().person(name);
		if (person == null)
			throw new MatrixException("Person " + name + " does not exist");
		return person.get("firstName") + " " + person.get("lastName");
	}
}
