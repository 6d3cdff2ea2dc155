// Stand-in for the host database server's API: the results of a query, one at a time.
package matrix.db;

import java.util.Iterator;
import java.util.List;

class Results<T> {
	private final Iterator<T> results;

	Results(List<T> results) {
		this.results = results.iterator();
	}

	public boolean hasNext() {
		return results.hasNext();
	}

	public T next() {
		return results.next();
	}

	public void close() {
	}
}
