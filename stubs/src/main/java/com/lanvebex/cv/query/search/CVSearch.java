/*
 * Stand-in for the search index: searches the in-memory Store. It reads the query the code builds,
 * clauses joined by AND: flattenedtaxonomies:"types/T" (objects of a kind of T),
 * field:("A" OR "B") (the field holds one of the values) and a bare "text" (a field holds the text).
 * Then it applies the refine taggers, sorts by the order field and pages by start and nresults.
 */
package com.lanvebex.cv.query.search;

import static java.util.Map.entry;

import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;
import com.lanvebex.federated_search.search_utils.query.Order;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.Store;

public class CVSearch {
	private static final String QUOTED = "\"((?:[^\"\\\\]|\\\\.)*)\"";
	private static final Pattern VALUE = Pattern.compile(QUOTED);
	private static final Pattern CLAUSE = Pattern.compile("(\\w+):(\\([^)]*\\)|" + QUOTED + ")|" + QUOTED);

	/** The database selects behind the index attributes; physicalid and type are their own. */
	private static final Map<String, String> FIELDS = Map.ofEntries(entry("id", "physicalid"), entry("ds6w:label", "attribute[Title]"),
			entry("ds6w:identifier", "name"), entry("ds6w:description", "description"), entry("ds6w:created", "originated"),
			entry("ds6w:modified", "modified"), entry("ds6w:responsible", "owner"), entry("ds6w:originator", "owner"),
			entry("ds6w:type", "type"), entry("ds6w:status", "current"), entry("ds6w:policy", "policy"),
			entry("ds6w:organizationResponsible", "organization"), entry("ds6w:project", "project"));

	public CVSearch(Context context) {
	}

	public static String indexValue(Map<String, String> object, String attribute) {
		return Store.get().select(object, FIELDS.getOrDefault(attribute, attribute));
	}

	private static List<String> values(String text) {
		List<String> values = new ArrayList<>();
		for (Matcher m = VALUE.matcher(text); m.find();)
			values.add(m.group(1).replaceAll("\\\\(.)", "$1"));
		return values;
	}

	public JSONAnswer run(SearchQueryParam param) throws FederatedSearchException {
		Store store = Store.get();
		List<Predicate<Map<String, String>>> clauses = new ArrayList<>();
		for (Matcher m = CLAUSE.matcher(param.getQuery()); m.find();) {
			String field = m.group(1);
			List<String> values = values(m.group(0));
			if (field == null)
				clauses.add(o -> o.values().stream().anyMatch(v -> v.contains(values.get(0))));
			else if (field.equals("flattenedtaxonomies"))
				clauses.add(o -> values.stream().anyMatch(v -> v.startsWith("types/") && store.kindOf(o.get("type"), v.substring(6))));
			else
				clauses.add(o -> values.contains(indexValue(o, field)));
		}
		List<Map<String, String>> found = store.objects().stream()
				.filter(o -> clauses.stream().allMatch(clause -> clause.test(o)))
				.filter(o -> param.getTaggers().stream().allMatch(tagger -> tagger.keeps(indexValue(o, tagger.getAttribute()))))
				.collect(Collectors.toList());
		if (param.getOrderField() != null) {
			Comparator<Map<String, String>> order = Comparator.comparing(o -> indexValue(o, param.getOrderField()));
			found.sort(param.getOrderBy() == Order.desc ? order.reversed() : order);
		}
		int start = Math.min(param.getStart(), found.size());
		List<Map<String, String>> page = found.subList(start, Math.min(start + param.getNresults(), found.size()));

		JSONAnswer answer = new JSONAnswer();
		for (Map<String, String> object : page) {
			JSONHit hit = new JSONHit();
			param.getSelectPredicate().forEach(attribute -> hit.attributes.add(new JSONHit.HitAttribute(attribute, indexValue(object, attribute))));
			answer.results.add(hit);
		}
		answer.infos.nmatches = found.size();
		answer.infos.nhits = found.size();
		answer.infos.nresults = page.size();
		answer.infos.next_start = String.valueOf(start + page.size());
		return answer;
	}
}
