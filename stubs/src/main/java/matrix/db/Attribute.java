/* Stand-in for the platform's attribute value, as BusinessObject.getAttributeValues returns it. */
package matrix.db;

public class Attribute {
	private final String value;

	Attribute(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
