/*
 * Calls the read endpoints as jdoe and compares their answers, mostly flattened by rows into
 * "level title" lines, with the fixed sample tree. In that tree Colors holds Warm (Red, with
 * Crimson below it, then Orange) and Cool (Blue), and Materials holds Metal. The getContent tests
 * pin how level and expandList decide which nodes open. The other tests pin which ids are refused,
 * dropped or answered empty.
 */
package com.lanvebex.TerminologyRestServices.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.JsonObject;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The database jobs: browse, properties, path, checks before adding, node details, sign-in. */
class ExploreTest extends HttpTestBase {

	/**
	 * Flattens the member array of the answer into "level title" rows, keeping the depth-first
	 * order the service returns.
	 */
	private static List<String> tree(String path, String body) throws Exception {
		return rows(ok(path, body).getJsonArray("member"), "title");
	}

	@Test
	void listsTerminologiesFromTheRoot() throws Exception {
		// With no level only Terminologies come back, level 2 adds one level of Terms, and level 0
		// gives every level.
		assertEquals(List.of("1 Colors", "1 Materials"), tree("/Root/getContent", "{}"));
		assertEquals(List.of("1 Colors", "2 Warm", "2 Cool", "1 Materials", "2 Metal"), tree("/Root/getContent", "{\"level\":2}"));
		assertEquals(List.of("1 Colors", "2 Warm", "3 Red", "4 Crimson", "3 Orange", "2 Cool", "3 Blue", "1 Materials", "2 Metal"),
				tree("/Root/getContent", "{\"level\":0}"));
		// Listing ca00 (Colors) at level 1 opens it one step only: Warm and Cool appear, but not
		// their children.
		assertEquals(List.of("1 Colors", "2 Warm", "2 Cool", "1 Materials"), tree("/Root/getContent", "{\"level\":1,\"expandList\":[\"ca00\"]}"));
		// A negative level answers like the default, with Terminologies only.
		assertEquals(List.of("1 Colors", "1 Materials"), tree("/Root/getContent", "{\"level\":-3}"));
	}

	@Test
	void detailedItemsCarryOwnerDisplayName() throws Exception {
		// Index 1 is Materials, the second in the list. owner holds the display name, not the user
		// name that the index path returns as responsible.
		JsonObject materials = ok("/Root/getContent", "{\"detailed\":true}").getJsonArray("member").getJsonObject(1);
		assertEquals("Alice Smith", materials.getString("owner"));
		assertEquals("Raw materials", materials.getString("description"));
		assertEquals("Common Space", materials.getString("collabspace"));
	}

	@Test
	void expandsListedNodesBelowTheRecursedLevel() throws Exception {
		// Warm (ca10) sits at level 2, so listing it opens one more level under it (Red and
		// Orange), while Cool, not listed, stays closed.
		assertEquals(List.of("1 Colors", "2 Warm", "3 Red", "3 Orange", "2 Cool", "1 Materials", "2 Metal"),
				tree("/Root/getContent", "{\"level\":2,\"expandList\":[\"ca10\"]}"));
		// At level 3 every node down to level 3 is already open, so listing ca10 adds nothing, and
		// Crimson at level 4 stays hidden.
		assertEquals(List.of("1 Colors", "2 Warm", "3 Red", "3 Orange", "2 Cool", "3 Blue", "1 Materials", "2 Metal"),
				tree("/Root/getContent", "{\"level\":3,\"expandList\":[\"ca10\"]}"));
		// Red (ca11) is at level 3, the recursion depth, so listing it opens Crimson at level 4.
		assertEquals(List.of("1 Colors", "2 Warm", "3 Red", "4 Crimson", "3 Orange", "2 Cool", "3 Blue", "1 Materials", "2 Metal"),
				tree("/Root/getContent", "{\"level\":3,\"expandList\":[\"ca11\"]}"));
	}

	@Test
	void listsSubTermsOfANode() throws Exception {
		// From a Term the levels count from its children, so Red and Orange are level 1.
		assertEquals(List.of("1 Red", "1 Orange"), tree("/ca10/getContent", "{\"level\":1}"));
		assertEquals(List.of("1 Red", "2 Crimson", "1 Orange"), tree("/ca10/getContent", "{\"level\":0}"));
		assertEquals(400, post("/xyz/getContent", "{}").status());
	}

	@Test
	void showsProperties() throws Exception {
		JsonObject crimson = ok("/ca111/properties", null);
		assertEquals("Crimson", crimson.getString("title"));
		assertEquals("A deep red", crimson.getString("description"));
		assertEquals("Alice Smith", crimson.getString("owner"));
		assertEquals("{}", call("jdoe", "/abc/properties", null).body());
		assertEquals(400, call("jdoe", "/xyz/properties", null).status());
	}

	@Test
	void givesThePathOfBrowsingNodes() throws Exception {
		// browsingNodesIds is one comma-separated string. The answer keys each path by node id and
		// lists the chain from the Terminology down to the node itself.
		JsonObject paths = ok("/path", "{\"browsingNodesIds\":\"ca111,fa10\"}");
		assertEquals(List.of("1 Colors", "2 Warm", "3 Red", "4 Crimson"), rows(paths.getJsonArray("ca111"), "label"));
		assertEquals(List.of("1 Materials", "2 Metal"), rows(paths.getJsonArray("fa10"), "label"));
		assertEquals(400, post("/path", "{}").status());
	}

	@Test
	void checksWhatCanBeAdded() throws Exception {
		// The answer is valid only when every id passes: adding b003 next to b001 turns it false,
		// and an empty list gives 400.
		assertEquals(true, ok("/canBeAddedToBrowsingStructure", "{\"objectIds\":[\"b001\",\"b002\"]}").getBoolean("isValid"));
		assertEquals(false, ok("/canBeAddedToBrowsingStructure", "{\"objectIds\":[\"b001\",\"b003\"]}").getBoolean("isValid"));
		assertEquals(400, post("/canBeAddedToBrowsingStructure", "{\"objectIds\":[]}").status());
		// The node check works the same way on its own ids: e001 alone passes, and adding e002
		// fails it.
		assertEquals(true, ok("/canBeAddedToBrowsingNode", "{\"objectIds\":[\"e001\"]}").getBoolean("isValid"));
		assertEquals(false, ok("/canBeAddedToBrowsingNode", "{\"objectIds\":[\"e001\",\"e002\"]}").getBoolean("isValid"));
	}

	@Test
	void givesNodesDetails() throws Exception {
		// The unknown xyz is left out rather than refused. A Terminology is its own structureId,
		// while Crimson points to its Terminology, ca00.
		assertEquals("{\"ca111\":{\"structureId\":\"ca00\",\"label\":\"Crimson\"},\"fa00\":{\"structureId\":\"fa00\",\"label\":\"Materials\"}}",
				ok("/nodesDetails", "{\"nodes\":[\"ca111\",\"fa00\",\"xyz\"]}").toString());
	}

	@Test
	void refusesCallsWithoutAPersonSignedIn() throws Exception {
		// null sends no Authorization header and nobody is a user absent from the data. Both are
		// answered 500 with the same error key.
		for (String user : new String[] { null, "nobody" }) {
			Answer answer = call(user, "/Root/getContent", "{}");
			assertEquals(500, answer.status());
			assertEquals("General.AuthentificationFailed", answer.json().getString("error"));
		}
	}
}
