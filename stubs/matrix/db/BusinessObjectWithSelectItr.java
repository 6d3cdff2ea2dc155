// Stand-in for the host database server's API: only what the migration programs call.
package matrix.db;

public class BusinessObjectWithSelectItr {
	private final BusinessObjectWithSelectList objects;
	private int index = -1;

	public BusinessObjectWithSelectItr(BusinessObjectWithSelectList objects) {
		this.objects = objects;
	}

	public boolean next() {
		return ++index < objects.size();
	}

	public BusinessObjectWithSelect obj() {
		return objects.get(index);
	}
}
