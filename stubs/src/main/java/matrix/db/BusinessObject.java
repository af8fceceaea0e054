/* Stand-in for the platform's business object: one object of the in-memory Store. */
package matrix.db;

import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {
	private final Map<String, String> object;

	private BusinessObject(Map<String, String> object) {
		this.object = object;
	}

	public static BusinessObject open(Context ctx, String id) throws MatrixException {
		Map<String, String> object = Store.get().object(id);
		if (object == null)
			throw new MatrixException("Business object " + id + " does not exist");
		return new BusinessObject(object);
	}

	/** Ids that match no object are skipped. */
	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context ctx, StringList ids, StringList selects, boolean unused) throws MatrixException {
		BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
		for (String id : ids) {
			Map<String, String> object = Store.get().object(id);
			if (object != null)
				list.add(new BusinessObjectWithSelect(object, selects));
		}
		return list;
	}

	public ExpansionIterator getExpansionIterator(Context ctx, ExpandParams params) throws MatrixException {
		return new ExpansionIterator(Store.get().expand(getPhysicalId(ctx), params.relPattern, params.typePattern, params.getFrom, params.getTo, params.recurse, id -> true), params);
	}

	public void close(Context ctx) {
	}

	public String getTypeName() {
		return object.get("type");
	}

	public String getName() {
		return object.get("name");
	}

	public String getPhysicalId(Context ctx) {
		return object.get("physicalid");
	}

	public String getModified(Context ctx) {
		return Store.get().select(object, "modified");
	}

	public String getDescription(Context ctx) {
		return Store.get().select(object, "description");
	}

	public Attribute getAttributeValues(Context ctx, String name) {
		return new Attribute(Store.get().select(object, "attribute[" + name + "]"));
	}

	public Attribute getAttributeValues(Context ctx, String name, boolean unused) {
		return getAttributeValues(ctx, name);
	}
}
