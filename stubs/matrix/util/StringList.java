// Stand-in for the host database server's API (matrix.util): only what the migration programs call.
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
	public StringList() {
	}

	public StringList(int capacity) {
		super(capacity);
	}
}
