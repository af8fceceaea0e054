/* Stand-in for the platform's object with its selected values. */
package matrix.db;

import java.util.HashMap;
import java.util.Map;

import matrix.util.StringList;

public class BusinessObjectWithSelect {
	private final Map<String, String> data = new HashMap<>();

	BusinessObjectWithSelect(Map<String, String> record, StringList selects) {
		for (String select : selects)
			data.put(select, Store.get().select(record, select));
	}

	public String getSelectData(String select) {
		return data.getOrDefault(select, "");
	}
}
