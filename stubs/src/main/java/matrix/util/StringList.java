/* Stand-in for the platform's list of strings. */
package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class StringList extends ArrayList<String> {
	private static final long serialVersionUID = 1L;

	public StringList(int capacity) {
		super(capacity);
	}

	public StringList(String... values) {
		super(Arrays.asList(values));
	}

	public static StringList create(Collection<String> values) {
		return create(values.toArray(new String[0]));
	}

	public static StringList create(String... values) {
		return new StringList(values);
	}
}
