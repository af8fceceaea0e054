/* Stand-in for the platform's query: objects of one type whose name matches a * glob. */
package matrix.db;

import java.util.Iterator;

import matrix.util.StringList;

public class Query {
	private String type;
	private String namePattern = "*";

	public void setBusinessObjectType(String type) {
		this.type = type;
	}

	public void setBusinessObjectName(String namePattern) {
		this.namePattern = namePattern;
	}

	/** One vault here, so any pattern finds it. */
	public void setVaultPattern(String vaultPattern) {
	}

	public QueryIterator getIterator(Context ctx, StringList selects, short pageSize) {
		Iterator<BusinessObjectWithSelect> found = Store.get().find(type, namePattern).stream().map(object -> new BusinessObjectWithSelect(object, selects)).iterator();
		return new QueryIterator(found);
	}
}
