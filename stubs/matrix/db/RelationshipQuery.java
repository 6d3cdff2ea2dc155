// Stand-in for the host database server's API: a query over the relationships of one type, with
// one "<selectable> == '<value>'" where clause.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.StringList;

public class RelationshipQuery {
	private String type;
	private String where;

	public void open(Context context) {
	}

	public void close(Context context) {
	}

	public void setRelationshipType(String type) {
		this.type = type;
	}

	public void setWhereExpression(String where) {
		this.where = where;
	}

	public RelationshipQueryIterator getIterator(Context context, StringList selects, short limit) {
		List<RelationshipWithSelect> found = new ArrayList<>();
		for (Record record : context.query("rel", type, where, limit)) {
			found.add(new RelationshipWithSelect(record.fields.get("id"), context.select(record, selects)));
		}
		return new RelationshipQueryIterator(found);
	}
}
