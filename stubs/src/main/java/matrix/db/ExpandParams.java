/* Stand-in for the platform's expansion settings, read by BusinessObject.getExpansionIterator. */
package matrix.db;

import matrix.util.StringList;

public class ExpandParams {
	String relPattern = "*";
	String typePattern = "*";
	StringList relSelects = new StringList();
	StringList busSelects = new StringList();
	boolean getFrom;
	boolean getTo;
	short recurse = 1;

	public static ExpandParams getParams() {
		return new ExpandParams();
	}

	public void setRelPattern(String relPattern) {
		this.relPattern = relPattern;
	}

	public void setTypePattern(String typePattern) {
		this.typePattern = typePattern;
	}

	public void setRelSelects(StringList relSelects) {
		this.relSelects = relSelects;
	}

	public void setBusSelects(StringList busSelects) {
		this.busSelects = busSelects;
	}

	public void setGetFrom(boolean getFrom) {
		this.getFrom = getFrom;
	}

	public void setGetTo(boolean getTo) {
		this.getTo = getTo;
	}

	/** 0, as the code gives it, means no limit on the number of rows. */
	public void setLimit(short limit) {
	}

	public void setRecurse(short recurse) {
		this.recurse = recurse;
	}
}
