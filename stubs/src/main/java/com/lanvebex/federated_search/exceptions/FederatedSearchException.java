/* Stand-in for the search index's exception. */
package com.lanvebex.federated_search.exceptions;

public class FederatedSearchException extends Exception {
	private static final long serialVersionUID = 1L;

	public FederatedSearchException(String message) {
		super(message);
	}
}
