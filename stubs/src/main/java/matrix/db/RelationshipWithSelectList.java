/* Stand-in for the platform's list of relationships with selected values. */
package matrix.db;

import java.util.ArrayList;

public class RelationshipWithSelectList extends ArrayList<RelationshipWithSelect> {
	private static final long serialVersionUID = 1L;
}
