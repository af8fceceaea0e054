/*
 * Posts copy and classify requests as jdoe through the HttpTestBase helpers, then checks the
 * results in two ways. A copied tree is compared title by title with its source through a full,
 * detailed getContent. Classification is read back by expanding the node straight in the database.
 * Each test then repeats or bends a request to check the refusal, so within a test the successful
 * call must come first, because the refusal depends on what that call created.
 */
package com.lanvebex.TerminologyRestServices.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.ExpandParams;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

import org.junit.jupiter.api.Test;

/** duplicateStructure and updateNodes. Each test changes a part of the data that the others don't read. */
class AuthoringTest extends HttpTestBase {

	/**
	 * Lists every level below id (level 0) as "level title" rows, so a copy and its source compare
	 * equal when their shape and titles match, even though their ids differ.
	 */
	private static List<String> tree(String id) throws Exception {
		return rows(ok("/" + id + "/getContent", "{\"level\":0,\"detailed\":true}").getJsonArray("member"), "title");
	}

	/**
	 * Returns the raw body whatever the status, so a test can compare the whole error JSON as
	 * text.
	 */
	private static String error(String body) throws Exception {
		return post("/duplicateStructure", body).body();
	}

	@Test
	void copiesATerminologyToTheRoot() throws Exception {
		// children counts all six Terms below Colors (Warm, Red, Crimson, Orange, Cool, Blue), not
		// just its two direct Terms.
		JsonObject item = ok("/duplicateStructure", "{\"physicalIds\":[\"ca00\"],\"targetPhysicalId\":\"Root\"}").getJsonArray("items").getJsonObject(0);
		assertEquals("ca00", item.getString("copyOf"));
		assertEquals(6, item.getJsonArray("children").size());
		assertEquals(tree("ca00"), tree(item.getString("id")));
		List<String> roots = rows(ok("/Root/getContent", "{}").getJsonArray("member"), "title");
		assertTrue(roots.contains("1 Copy_of_Colors"), roots.toString());

		// The first copy already holds the title Copy_of_Colors at Root, so a second copy of ca00
		// collides with it and is refused with 500.
		Answer again = post("/duplicateStructure", "{\"physicalIds\":[\"ca00\"],\"targetPhysicalId\":\"Root\"}");
		assertEquals(500, again.status());
		assertEquals("A Terminology with this title already exists.", again.json().getString("error"));
	}

	@Test
	void copiesTermsUnderANode() throws Exception {
		// Warm (ca10) and Cool (ca20) each keep their whole subtree under Metal (fa10), with
		// levels counted from Metal: Warm 1, Red 2, Crimson 3.
		JsonObject copy = ok("/duplicateStructure", "{\"physicalIds\":[\"ca10\",\"ca20\"],\"targetPhysicalId\":\"fa10\"}");
		assertEquals(2, copy.getJsonArray("items").size());
		assertEquals(List.of("1 Warm", "2 Red", "3 Crimson", "2 Orange", "1 Cool", "2 Blue"), tree("fa10"));

		// Cool already sits under Metal after the first copy, so copying it again breaks the rule
		// that sibling Terms have distinct titles.
		Answer again = post("/duplicateStructure", "{\"physicalIds\":[\"ca20\"],\"targetPhysicalId\":\"fa10\"}");
		assertEquals(500, again.status());
		assertEquals("The destination already holds a Term with this title.", again.json().getString("error"));
	}

	@Test
	void refusesWrongCopies() throws Exception {
		// A missing targetPhysicalId and an empty physicalIds list give the same message. Only the
		// target check at the end looks at the status, and xyz there gives 400.
		String missing = "{\"error\":\"A required argument is missing.\"}";
		assertEquals(missing, error("{\"physicalIds\":[\"ca10\"]}"));
		assertEquals(missing, error("{\"physicalIds\":[],\"targetPhysicalId\":\"fa10\"}"));
		assertEquals("{\"error\":\"Invalid parameters. A Terminology can only be copied to the Root.\"}",
				error("{\"physicalIds\":[\"ca00\"],\"targetPhysicalId\":\"fa10\"}"));
		assertEquals("{\"error\":\"Invalid parameters. A Term can only be copied under a Term or a Terminology.\"}",
				error("{\"physicalIds\":[\"ca10\"],\"targetPhysicalId\":\"Root\"}"));
		assertEquals(400, post("/duplicateStructure", "{\"physicalIds\":[\"ca10\"],\"targetPhysicalId\":\"xyz\"}").status());
	}

	/** The items joined under a node, read through the database as the code reads it. */
	private static List<String> under(String node) throws Exception {
		// Expands one level in the from direction with only physicalid selected, so the list holds
		// the ids that node points to, in the order the iterator yields them.
		ExpandParams params = ExpandParams.getParams();
		params.setBusSelects(new StringList("physicalid"));
		params.setGetFrom(true);
		List<String> ids = new ArrayList<>();
		for (Iterator<RelationshipWithSelect> rows = BusinessObject.open(null, node).getExpansionIterator(null, params).iterator(); rows.hasNext();)
			ids.add(rows.next().getTargetSelectData("physicalid"));
		return ids;
	}

	@Test
	void classifiesItemsInNodes() throws Exception {
		// The answer carries only success:true, so the new links are checked in the database
		// through under, not through another endpoint.
		assertEquals("{\"success\":true}", ok("/updateNodes", "{\"items\":[\"b001\"],\"nodesToAdd\":[\"ca12\",\"ca21\"],\"nodesToRemove\":[]}").toString());
		assertEquals(List.of("b001"), under("ca12"));
		assertEquals(List.of("b001"), under("ca21"));
		// Removing ca12 must leave the ca21 link in place, which shows that removal touches only
		// the nodes listed.
		ok("/updateNodes", "{\"items\":[\"b001\"],\"nodesToAdd\":[],\"nodesToRemove\":[\"ca12\"]}");
		assertEquals(List.of(), under("ca12"));
		assertEquals(List.of("b001"), under("ca21"));

		// An unknown node id fails the call with 404 and an error member.
		Answer unknown = post("/updateNodes", "{\"items\":[\"b001\"],\"nodesToAdd\":[\"abc\"],\"nodesToRemove\":[]}");
		assertEquals(404, unknown.status());
		assertTrue(unknown.json().containsKey("error"));
	}
}
