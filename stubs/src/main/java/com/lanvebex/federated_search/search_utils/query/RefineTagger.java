/*
 * Stand-in for the search index's refine tagger: keeps the hits whose attribute, named by the last
 * part of sixw, is one of objects, or is none of them when excluded.
 */
package com.lanvebex.federated_search.search_utils.query;

import java.util.List;

public class RefineTagger {
	private final String sixw;
	private final List<String> objects;
	private final boolean excluded;

	public RefineTagger(String sixw, List<String> objects, String type, List<String> fields, boolean excluded) {
		this.sixw = sixw;
		this.objects = objects;
		this.excluded = excluded;
	}

	public String getAttribute() {
		return sixw.substring(sixw.lastIndexOf('/') + 1);
	}

	public boolean keeps(String value) {
		return objects.contains(value) != excluded;
	}
}
