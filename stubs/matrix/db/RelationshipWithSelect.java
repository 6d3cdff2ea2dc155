// Stand-in for the host database server's API: a relationship of the text database with the values
// selected on it when it was read.
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

public class RelationshipWithSelect {
	private final String id;
	private final SelectData data;

	RelationshipWithSelect(String id, Map<String, List<String>> data) {
		this.id = id;
		this.data = new SelectData(data);
	}

	/** The first selected value, or "" where there is none. */
	public String getSelectData(String selectable) {
		return data.first(selectable);
	}

	public void setAttributeValues(Context context, AttributeList attributes) throws MatrixException {
		Record record = context.find("rel", "id", id);
		if (record == null) {
			throw new MatrixException("No relationship " + id);
		}
		record.setAttributes(attributes);
	}
}
