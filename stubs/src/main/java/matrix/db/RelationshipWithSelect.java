/*
 * Stand-in for the platform's relationship with its selected values; in an expansion it also holds
 * the object reached and its level.
 */
package matrix.db;

import matrix.util.StringList;

public class RelationshipWithSelect {
	private final BusinessObjectWithSelect data;
	private final BusinessObjectWithSelect target;
	private final short level;

	RelationshipWithSelect(Store.Row row, StringList relSelects, BusinessObjectWithSelect target) {
		this.data = new BusinessObjectWithSelect(row.rel(), relSelects);
		this.target = target;
		this.level = (short) row.level();
	}

	public String getSelectData(String select) {
		return data.getSelectData(select);
	}

	public BusinessObjectWithSelect getTarget() {
		return target;
	}

	public String getTargetSelectData(String select) {
		return target.getSelectData(select);
	}

	public short getLevel() {
		return level;
	}
}
