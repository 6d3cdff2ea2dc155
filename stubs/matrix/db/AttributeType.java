// Stand-in for the host database server's API: only what the migration programs call.
package matrix.db;

public class AttributeType {
	final String name;

	public AttributeType(String name) {
		this.name = name;
	}
}
