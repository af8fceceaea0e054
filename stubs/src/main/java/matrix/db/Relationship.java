/* Stand-in for the platform's relationship, read from the in-memory Store. */
package matrix.db;

import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Relationship {

	/** Ids that match no relationship are skipped. */
	public static RelationshipWithSelectList getSelectRelationshipData(Context ctx, StringList ids, StringList selects, boolean unused) throws MatrixException {
		RelationshipWithSelectList list = new RelationshipWithSelectList();
		for (String id : ids) {
			Map<String, String> rel = Store.get().relationship(id);
			if (rel != null)
				list.add(new RelationshipWithSelect(new Store.Row(rel, null, 0), selects, null));
		}
		return list;
	}
}
