/*
 * Stand-in for the platform's terminology model: creates a Term under its parent, and classifies
 * items in Terms, in the in-memory Store.
 */
package com.lanvebex.enovia.xapps.dsbsd.V1.implementations.model;

import com.lanvebex.enovia.xapps.dsbsd.V1.implementations.util.BSDException;

import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Store;
import matrix.util.MatrixException;

public class Term {
	private static final String CLASSIFIED_ITEM = "Classified Item";

	/** attributes: Title and description. A Title that a sibling already has fails (1500789). */
	public static String create(Context ctx, Map<String, String> attributes, String parentId) throws MatrixException {
		Store store = Store.get();
		synchronized (store) {
			BusinessObject.open(ctx, parentId);
			String title = attributes.get("Title");
			if (store.expand(parentId, "Sub Term", "*", true, false, 1, id -> true).stream().anyMatch(row -> title.equals(row.object().get("attribute[Title]"))))
				throw new MatrixException("Error: 1500789: a Term titled " + title + " already exists under " + parentId);
			String id = store.create("Term", ctx.getUser(), attributes).get("physicalid");
			store.connect("Sub Term", parentId, id);
			return id;
		}
	}

	/**
	 * Connects each item under each node to add and disconnects it from each node to remove. Nothing
	 * changes when an id is unknown (404) or a node is not a Term (400).
	 */
	public static void updateItemsExt(Context ctx, List<String> items, List<String> nodesToAdd, List<String> nodesToRemove) throws BSDException {
		Store store = Store.get();
		synchronized (store) {
			for (List<String> ids : List.of(items, nodesToAdd, nodesToRemove))
				for (String id : ids) {
					Map<String, String> object = store.object(id);
					if (object == null)
						throw new BSDException("Object " + id + " does not exist", 404);
					if (ids != items && !store.kindOf(object.get("type"), "Term"))
						throw new BSDException(id + " is not a Term", 400);
				}
			for (String item : items) {
				nodesToAdd.forEach(node -> store.connect(CLASSIFIED_ITEM, node, item));
				nodesToRemove.forEach(node -> store.disconnect(CLASSIFIED_ITEM, node, item));
			}
		}
	}
}
