/* Stand-in for one hit of the search index: its attributes, in the order they were asked for. */
package com.lanvebex.federated_search.search_utils.answer;

import java.util.ArrayList;
import java.util.List;

public class JSONHit {
	public List<HitAttribute> attributes = new ArrayList<>();

	public static class HitAttribute {
		private final String name;
		private final String value;

		public HitAttribute(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}
}
