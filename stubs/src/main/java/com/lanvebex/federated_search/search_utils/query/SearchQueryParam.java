/* Stand-in for the search index's query settings, read by CVSearch. */
package com.lanvebex.federated_search.search_utils.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchQueryParam {
	private String query = "";
	private final List<RefineTagger> taggers = new ArrayList<>();
	private List<String> selectPredicate = new ArrayList<>();
	private Order orderBy = Order.asc;
	private String orderField;
	private int nresults = 10;
	private int start;

	/** Each value is a list of RefineTagger. */
	@SuppressWarnings("unchecked")
	public void addRefines(Map<String, Object> refines) {
		refines.values().forEach(value -> taggers.addAll((List<RefineTagger>) value));
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setSelectPredicate(List<String> selectPredicate) {
		this.selectPredicate = selectPredicate;
	}

	public void setOrderBy(Order orderBy) {
		this.orderBy = orderBy;
	}

	public void setOrderField(String orderField) {
		this.orderField = orderField;
	}

	public void setNresults(int nresults) {
		this.nresults = nresults;
	}

	public void setStart(int start) {
		this.start = start;
	}

	/** One index and one tenant here: the label, locale, tenant and source pick nothing. */
	public void setLabel(String label) {
	}

	public void setLocale(String locale) {
	}

	public void setTenant(String tenant) {
	}

	public void setSource(List<String> source) {
	}

	public String getQuery() {
		return query;
	}

	public List<RefineTagger> getTaggers() {
		return taggers;
	}

	public List<String> getSelectPredicate() {
		return selectPredicate;
	}

	public Order getOrderBy() {
		return orderBy;
	}

	public String getOrderField() {
		return orderField;
	}

	public int getNresults() {
		return nresults;
	}

	public int getStart() {
		return start;
	}
}
