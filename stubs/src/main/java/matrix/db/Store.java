/*
 * Stand-in for the platform's object database: one in-memory store of business objects and
 * relationships, behind the matrix.db classes, the terminology model and the search index
 * stand-ins. It is loaded at first use from the JSON file named by the system property stubs.data
 * (default stubs/data.json).
 */
package matrix.db;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;

import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class Store {

	/** One row of an expansion: the relationship walked, the object reached, and its depth (1 = neighbour). */
	public record Row(Map<String, String> rel, Map<String, String> object, int level) {}

	private static Store instance;

	private final Map<String, String> types = new HashMap<>();
	private final Map<String, Map<String, String>> persons = new HashMap<>();
	private final Map<String, Map<String, String>> objects = new LinkedHashMap<>();
	private final Map<String, Map<String, String>> relationships = new LinkedHashMap<>();

	public static synchronized Store get() {
		if (instance == null) {
			String file = System.getProperty("stubs.data", "stubs/data.json");
			try (JsonReader reader = Json.createReader(new FileReader(file))) {
				instance = new Store(reader.readObject());
			} catch (IOException e) {
				throw new UncheckedIOException("Cannot read the stand-in data " + file, e);
			}
		}
		return instance;
	}

	private Store(JsonObject data) {
		data.getJsonObject("types").forEach((child, parent) -> types.put(child, ((JsonString) parent).getString()));
		for (JsonObject person : data.getJsonArray("persons").getValuesAs(JsonObject.class))
			persons.put(person.getString("name"), strings(person));
		for (JsonObject object : data.getJsonArray("objects").getValuesAs(JsonObject.class)) {
			Map<String, String> fields = strings(object);
			strings(object.getJsonObject("attributes")).forEach((name, value) -> fields.put("attribute[" + name + "]", value));
			objects.put(fields.get("physicalid"), fields);
		}
		for (JsonObject rel : data.getJsonArray("relationships").getValuesAs(JsonObject.class))
			relationships.put(rel.getString("id"), strings(rel));
	}

	private static Map<String, String> strings(JsonObject json) {
		Map<String, String> map = new HashMap<>();
		if (json != null)
			json.forEach((key, value) -> {
				if (value instanceof JsonString s)
					map.put(key, s.getString());
			});
		return map;
	}

	public synchronized Map<String, String> person(String name) {
		return persons.get(name);
	}

	public synchronized Map<String, String> object(String id) {
		return objects.get(id);
	}

	public synchronized Map<String, String> relationship(String id) {
		return relationships.get(id);
	}

	public synchronized List<Map<String, String>> objects() {
		return new ArrayList<>(objects.values());
	}

	/** Objects of exactly this type whose name matches a glob where * stands for any text. */
	public synchronized List<Map<String, String>> find(String type, String nameGlob) {
		Pattern name = Pattern.compile(Arrays.stream(nameGlob.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
		return objects.values().stream().filter(o -> type.equals(o.get("type")) && name.matcher(o.get("name")).matches()).collect(Collectors.toList());
	}

	public synchronized boolean kindOf(String type, String base) {
		for (String t = type; t != null; t = types.get(t))
			if (t.equals(base))
				return true;
		return false;
	}

	/**
	 * Plain fields and attribute[X] give "" when the record lacks them; type.kindof[T] gives TRUE or
	 * FALSE; access.businessobject.physicalid gives the Terminology at the top of the Sub Term chain.
	 */
	public synchronized String select(Map<String, String> record, String select) {
		if (select.startsWith("type.kindof[") && select.endsWith("]"))
			return kindOf(record.get("type"), select.substring(12, select.length() - 1)) ? "TRUE" : "FALSE";
		if (select.equals("access.businessobject.physicalid")) {
			String top = record.get("physicalid");
			for (List<Row> up; !(up = expand(top, "Sub Term", "*", false, true, 1, id -> true)).isEmpty();)
				top = up.get(0).object().get("physicalid");
			return top;
		}
		return record.getOrDefault(select, "");
	}

	/**
	 * Depth-first rows, each after its parent, walking relationships of relPattern to objects of
	 * typePattern (* = any) on the from side (children) and/or the to side (parents). recurse 0
	 * walks every level, n stops after n levels; an object for which goOn is false is not walked.
	 */
	public synchronized List<Row> expand(String id, String relPattern, String typePattern, boolean from, boolean to, int recurse, Predicate<String> goOn) {
		List<Row> rows = new ArrayList<>();
		walk(id, relPattern, typePattern, from, to, recurse, goOn, 1, rows);
		return rows;
	}

	private void walk(String id, String relPattern, String typePattern, boolean from, boolean to, int recurse, Predicate<String> goOn, int level, List<Row> rows) {
		if (!goOn.test(id))
			return;
		for (Map<String, String> rel : relationships.values()) {
			String next = from && id.equals(rel.get("from")) ? rel.get("to") : to && id.equals(rel.get("to")) ? rel.get("from") : null;
			Map<String, String> object = objects.get(next);
			if (object != null && matches(relPattern, rel.get("type")) && matches(typePattern, object.get("type"))) {
				rows.add(new Row(rel, object, level));
				if (recurse == 0 || level < recurse)
					walk(next, relPattern, typePattern, from, to, recurse, goOn, level + 1, rows);
			}
		}
	}

	private static boolean matches(String pattern, String value) {
		return "*".equals(pattern) || pattern.equals(value);
	}

	/**
	 * A new object with a new hex physicalid, a generated name, owner and dates; "description" is
	 * kept as the basic field, every other entry becomes an attribute.
	 */
	public synchronized Map<String, String> create(String type, String owner, Map<String, String> attributes) {
		Map<String, String> object = new HashMap<>();
		attributes.forEach((name, value) -> object.put(name.equals("description") ? name : "attribute[" + name + "]", value));
		String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
		String id = newId();
		object.put("physicalid", id);
		object.put("type", type);
		object.put("name", String.format("%s-%05d", type, objects.size() + 1));
		object.put("owner", owner);
		object.put("originated", now);
		object.put("modified", now);
		objects.put(id, object);
		return object;
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** Joins from to to, unless a relationship of this type already does. */
	public synchronized void connect(String type, String from, String to) {
		if (!expand(from, type, "*", true, false, 1, id -> true).stream().anyMatch(row -> to.equals(row.object().get("physicalid")))) {
			String id = newId();
			relationships.put(id, Map.of("id", id, "type", type, "from", from, "to", to));
		}
	}

	public synchronized void disconnect(String type, String from, String to) {
		relationships.values().removeIf(rel -> type.equals(rel.get("type")) && from.equals(rel.get("from")) && to.equals(rel.get("to")));
	}
}
