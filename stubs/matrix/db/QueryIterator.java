// Stand-in for the host database server's API: only what the migration programs call.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class QueryIterator {
	private final Iterator<BusinessObjectWithSelect> objects;

	QueryIterator(List<BusinessObjectWithSelect> objects) {
		this.objects = objects.iterator();
	}

	public boolean hasNext() {
		return objects.hasNext();
	}

	public BusinessObjectWithSelect next() {
		return objects.next();
	}

	public void close() {
	}
}
