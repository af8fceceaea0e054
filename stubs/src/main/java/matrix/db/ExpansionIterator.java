/* Stand-in for the platform's expansion result: rows depth-first, each after its parent. */
package matrix.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import matrix.util.MatrixException;

public class ExpansionIterator {
	private final List<RelationshipWithSelect> rows = new ArrayList<>();

	ExpansionIterator(List<Store.Row> rows, ExpandParams params) {
		for (Store.Row row : rows)
			this.rows.add(new RelationshipWithSelect(row, params.relSelects, new BusinessObjectWithSelect(row.object(), params.busSelects)));
	}

	public Iterator<RelationshipWithSelect> iterator() {
		return rows.iterator();
	}

	public void close() throws MatrixException {
	}
}
