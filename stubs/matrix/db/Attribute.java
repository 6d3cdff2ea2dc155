// Stand-in for the host database server's API: only what the migration programs call.
package matrix.db;

public class Attribute {
	final AttributeType type;
	private String value;

	public Attribute(AttributeType type, String value) {
		this.type = type;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
