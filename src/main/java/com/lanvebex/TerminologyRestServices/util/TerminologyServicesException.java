/*
 * Checked exception that carries a message, an HTTP status code and a boolean flag; the message is
 * held in its own field, not passed to the superclass, so getMessage is overridden to return it.
 */
package com.lanvebex.TerminologyRestServices.util;

public class TerminologyServicesException extends Exception {
	private static final long serialVersionUID = 1L;
	private String message = null;
	private int status = 500; //Server Error by default
	private boolean stringError = false;

	/**
	 * The flag stays false unless this three-argument constructor sets it.
	 */
	public TerminologyServicesException(String err, int st, boolean trad) {
		this(err, st);
		this.stringError = trad;
	}
	
	public TerminologyServicesException(String err, int st) {
		this.status = st;
		this.message = err;
	}
	
	@Override
	public String getMessage() {
		return this.message;
	}
	
	public int getStatus() {
		return this.status;
	}
	
	public boolean isStringError() {
		return this.stringError;
	}
}
