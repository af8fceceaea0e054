/* Stand-in for the search index's answer: the hits of one page and the paging infos. */
package com.lanvebex.federated_search.search_utils.answer;

import java.util.ArrayList;
import java.util.List;

public class JSONAnswer {
	public List<JSONHit> results = new ArrayList<>();
	public Infos infos = new Infos();

	public static class Infos {
		public String error;
		public String next_start;
		public long nmatches;
		public long nhits;
		public long nresults;
	}
}
