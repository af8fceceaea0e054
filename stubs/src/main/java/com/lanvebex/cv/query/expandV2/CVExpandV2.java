/*
 * Stand-in for the index's batch expand over the in-memory Store. For each request it walks, from
 * root.physical_id, the relationship named in graph.descending_condition_relation: with filter.all
 * every level, unless a truncate aggregator's max_distance_from_prefix caps the depth; with a
 * sequence_filter, only through the objects whose physicalid:"..." it names, one step beyond each.
 * The answer lists one entity object per object reached, root included, then one Path
 * [root, rel, id, rel, id...] per object reached below the root.
 */
package com.lanvebex.cv.query.expandV2;

import com.lanvebex.cv.query.search.CVSearch;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.Store;

public class CVExpandV2 {
	private static final Pattern RELATION = Pattern.compile("taxonomies:([^)]*)");
	private static final Pattern ID = Pattern.compile("physicalid:\"([^\"]*)\"");

	public CVExpandV2(Context context) {
	}

	public String runString(InputStream request) throws FederatedSearchException {
		JsonObject batch;
		try (JsonReader reader = Json.createReader(request)) {
			batch = reader.readObject();
		} catch (JsonException e) {
			throw new FederatedSearchException("Unreadable expand request: " + e.getMessage());
		}
		List<String> selects = batch.getJsonObject("outputs").getJsonArray("select_object").getValuesAs(JsonString::getString);
		Map<String, JsonObject> entities = new LinkedHashMap<>();
		JsonArrayBuilder paths = Json.createArrayBuilder();

		for (JsonObject expand : batch.getJsonObject("batch").getJsonArray("expands").getValuesAs(JsonObject.class)) {
			Map<String, String> root = Store.get().object(expand.getJsonObject("root").getString("physical_id"));
			if (root == null)
				continue;
			Matcher relation = RELATION.matcher(expand.getJsonObject("graph").getJsonObject("descending_condition_relation").getString("uql"));
			relation.find();
			int depth = 0;
			Predicate<String> goOn = id -> true;
			JsonObject filter = expand.getJsonObject("filter");
			if (filter.containsKey("sequence_filter")) {
				Set<String> ids = new HashSet<>();
				for (JsonObject step : filter.getJsonObject("sequence_filter").getJsonArray("sequence").getValuesAs(JsonObject.class))
					for (Matcher m = ID.matcher(step.getString("uql", "")); m.find();)
						ids.add(m.group(1));
				goOn = ids::contains;
			} else
				for (JsonObject aggregator : expand.getJsonArray("aggregation_processors").getValuesAs(JsonObject.class))
					depth = aggregator.getJsonObject("truncate").getInt("max_distance_from_prefix", depth);

			entities.put(root.get("physicalid"), entity(root, selects));
			List<String> path = new ArrayList<>(List.of(root.get("physicalid")));
			for (Store.Row row : Store.get().expand(root.get("physicalid"), relation.group(1), "*", true, false, depth, goOn)) {
				path.subList(2 * row.level() - 1, path.size()).clear();
				path.add(row.rel().get("id"));
				path.add(row.object().get("physicalid"));
				entities.put(row.object().get("physicalid"), entity(row.object(), selects));
				paths.add(Json.createObjectBuilder().add("Path", Json.createArrayBuilder(path)));
			}
		}
		JsonArrayBuilder results = Json.createArrayBuilder();
		entities.values().forEach(results::add);
		paths.build().forEach(results::add);
		return Json.createObjectBuilder().add("results", results).build().toString();
	}

	private static JsonObject entity(Map<String, String> object, List<String> selects) {
		JsonObjectBuilder entity = Json.createObjectBuilder().add("resourceid", object.get("physicalid")).add("type", object.get("type"));
		selects.forEach(select -> entity.add(select, CVSearch.indexValue(object, select)));
		return entity.build();
	}
}
