/* Stand-in for the platform's list of objects with selected values. */
package matrix.db;

import java.util.ArrayList;

public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {
	private static final long serialVersionUID = 1L;
}
