/*
 * Runs getContent with useIndex set, where items come back under terminologies and are labelled by
 * level. The tests check the index paging infos, the fields of an index hit, and how level,
 * expandList, partialExpandList and refine shape the rows. The last test calls the exploring
 * method directly, without HTTP, and requires its rows to match the endpoint's.
 */
package com.lanvebex.TerminologyRestServices.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

import org.junit.jupiter.api.Test;

import com.lanvebex.TerminologyRestServices.util.TerminologyServices_exploreRead;

/** getContent with useIndex: Terminologies from the search index, Terms from its batch expand. */
class IndexTest extends HttpTestBase {

	/**
	 * The index answer lists items under terminologies and names them by label, unlike the member
	 * and title of the database path.
	 */
	private static List<String> tree(String path, String body) throws Exception {
		return rows(ok(path, body).getJsonArray("terminologies"), "label");
	}

	@Test
	void loadsTerminologiesFromTheIndex() throws Exception {
		JsonObject answer = ok("/Root/getContent", "{\"useIndex\":true}");
		// Both Terminologies match and fit one page, so every count is 2 and next_start is 2, the
		// offset just past that page.
		assertEquals("{\"next_start\":\"2\",\"nmatches\":2,\"nhits\":2,\"nresults\":2}", answer.getJsonObject("infos").toString());
		JsonObject materials = answer.getJsonArray("terminologies").getJsonObject(0);
		assertEquals("fa00", materials.getString("id"));
		assertEquals("bs-00008", materials.getString("name"));
		assertEquals("asmith", materials.getString("responsible"));
		assertEquals("2026-03-02T09:00:00Z", materials.getString("created"));
		// Terminologies come sorted by label in descending order, so Materials precedes Colors,
		// the reverse of the database path.
		assertEquals(List.of("1 Materials", "1 Colors"), rows(answer.getJsonArray("terminologies"), "label"));
	}

	@Test
	void expandsFromTheRootByLevel() throws Exception {
		// Each Terminology keeps its Terms right after it, with levels counted as in the database
		// path.
		assertEquals(List.of("1 Materials", "2 Metal", "1 Colors", "2 Warm", "2 Cool"), tree("/Root/getContent", "{\"useIndex\":true,\"level\":2}"));
		assertEquals(List.of("1 Materials", "2 Metal", "1 Colors", "2 Warm", "3 Red", "4 Crimson", "3 Orange", "2 Cool", "3 Blue"),
				tree("/Root/getContent", "{\"useIndex\":true,\"level\":0}"));
		assertEquals(List.of("1 Materials", "1 Colors", "2 Warm", "2 Cool"), tree("/Root/getContent", "{\"useIndex\":true,\"level\":1,\"expandList\":[\"ca00\"]}"));
	}

	@Test
	void followsAPartialExpandPath() throws Exception {
		// Only the objects named on the path show, down to ca11 (Red): Materials, Cool, Orange and
		// Crimson are all left out.
		assertEquals(List.of("1 Colors", "2 Warm", "3 Red"), tree("/Root/getContent", "{\"useIndex\":true,\"partialExpandList\":[[\"root\",\"ca00\",\"ca10\",\"ca11\"]]}"));
	}

	@Test
	void refinesTheTerminologies() throws Exception {
		String tagger = "{\"sixw\":\"ds6w:what/ds6w:label\",\"object\":[\"Colors\"]";
		// refine keeps the Terminologies whose label is Colors; with excluded true it keeps the
		// others instead.
		assertEquals(List.of("1 Colors"), tree("/Root/getContent", "{\"useIndex\":true,\"refine\":{\"label\":[" + tagger + "}]}}"));
		assertEquals(List.of("1 Materials"), tree("/Root/getContent", "{\"useIndex\":true,\"refine\":{\"label\":[" + tagger + ",\"excluded\":true}]}}"));
	}

	@Test
	void expandsANodeByLevel() throws Exception {
		// From a node, levels count from its children, so Warm and Cool are level 1.
		assertEquals(List.of("1 Warm", "1 Cool"), tree("/ca00/getContent", "{\"useIndex\":true,\"level\":1}"));
		assertEquals(List.of("1 Warm", "2 Red", "2 Orange", "1 Cool", "2 Blue"), tree("/ca00/getContent", "{\"useIndex\":true,\"level\":2}"));
		assertEquals(List.of("1 Warm", "2 Red", "3 Crimson", "2 Orange", "1 Cool", "2 Blue"), tree("/ca00/getContent", "{\"useIndex\":true,\"level\":0}"));
	}

	@Test
	void expandsFromTheRootWithoutExpandPaths() throws Exception {
		// nextStart 0 starts at the first hit, and 25 results leave room for every Terminology in
		// the sample data.
		Map<String, Object> params = Map.of("nresults", 25, "sortOrder", "desc", "sortMode", "ds6w:label", "nextStart", 0);
		for (int level : new int[] { 1, 0 }) {
			// The method is called with an empty expand list and the index on, and must give the
			// same rows as the endpoint at levels 1 and 0.
			JsonObject answer = new TerminologyServices_exploreRead().ListSubTermByExpandList(new Context("jdoe", Locale.ENGLISH), "Root", new StringList(), null, true, level, params, null, null);
			assertEquals(tree("/Root/getContent", "{\"useIndex\":true,\"level\":" + level + "}"), rows(answer.getJsonArray("terminologies"), "label"));
		}
	}
}
