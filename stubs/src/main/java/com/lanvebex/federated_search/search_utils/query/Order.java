/* Stand-in for the search index's sort order. */
package com.lanvebex.federated_search.search_utils.query;

public enum Order {
	asc, desc
}
