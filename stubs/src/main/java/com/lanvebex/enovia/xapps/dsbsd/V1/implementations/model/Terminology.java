/* Stand-in for the platform's terminology model: creates a Terminology in the in-memory Store. */
package com.lanvebex.enovia.xapps.dsbsd.V1.implementations.model;

import java.util.Map;

import matrix.db.Context;
import matrix.db.Store;
import matrix.util.MatrixException;

public class Terminology {

	/** attributes: Title and description. A Title that another Terminology has fails (#1900068). */
	public static String create(Context ctx, Map<String, String> attributes) throws MatrixException {
		Store store = Store.get();
		synchronized (store) {
			String title = attributes.get("Title");
			if (store.find("Terminology", "*").stream().anyMatch(t -> title.equals(t.get("attribute[Title]"))))
				throw new MatrixException("Error: #1900068: a Terminology titled " + title + " already exists");
			return store.create("Terminology", ctx.getUser(), attributes).get("physicalid");
		}
	}
}
