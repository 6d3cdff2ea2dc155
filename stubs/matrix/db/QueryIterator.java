// Stand-in for the host database server's API: only what the migration programs call.
package matrix.db;

import java.util.List;

public class QueryIterator extends Results<BusinessObjectWithSelect> {
	QueryIterator(List<BusinessObjectWithSelect> objects) {
		super(objects);
	}
}
