// Stand-in for the host database server's API: a query over all business objects, with one
// "<selectable> == '<value>'" where clause.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.StringList;

public class Query {
	private String where;

	public void setWhereExpression(String where) {
		this.where = where;
	}

	public QueryIterator getIterator(Context context, StringList selects, short limit) {
		List<BusinessObjectWithSelect> found = new ArrayList<>();
		for (Record record : context.query("bus", null, where, limit)) {
			found.add(new BusinessObjectWithSelect(record.fields.get("id"), context.select(record, selects)));
		}
		return new QueryIterator(found);
	}
}
