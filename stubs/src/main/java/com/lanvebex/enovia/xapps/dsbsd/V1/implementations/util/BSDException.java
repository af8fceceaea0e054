/* Stand-in for the platform's terminology model exception: a message with the HTTP code to answer. */
package com.lanvebex.enovia.xapps.dsbsd.V1.implementations.util;

public class BSDException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int code;

	public BSDException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
