// Stand-in for the host database server's API: only what the migration programs call.
package matrix.db;

import java.util.Vector;

public class AttributeList extends Vector<Attribute> {
	public AttributeList() {
	}

	public AttributeList(int capacity) {
		super(capacity);
	}
}
