/*
 * Stand-in for the platform's database session: the signed-in user, the request's locale and the
 * RPE values that PropertyUtil keeps. The in-memory Store applies each change at once, so start,
 * commit and abort only mark whether a transaction is open.
 */
package matrix.db;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import matrix.util.MatrixException;

public class Context {
	private final String user;
	private final Locale locale;
	private final Map<String, String> rpeValues = new HashMap<>();
	private boolean transactionActive;

	public Context(String user, Locale locale) {
		this.user = user;
		this.locale = locale;
	}

	public String getUser() {
		return user;
	}

	public Locale getLocale() {
		return locale;
	}

	public String getTenant() {
		return "OnPremise";
	}

	public Date getServerTime() {
		return new Date();
	}

	/** One application here: nothing depends on its name. */
	public void setApplication(String application) {
	}

	public Map<String, String> getRPEValues() {
		return rpeValues;
	}

	public void start(boolean update) throws MatrixException {
		transactionActive = true;
	}

	public void commit() throws MatrixException {
		transactionActive = false;
	}

	public void abort() throws MatrixException {
		transactionActive = false;
	}

	public boolean isTransactionActive() {
		return transactionActive;
	}
}
