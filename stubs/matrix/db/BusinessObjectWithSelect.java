// Stand-in for the host database server's API: a business object with the values selected on it
// when it was read; later changes do not show in them.
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.StringList;

public class BusinessObjectWithSelect extends BusinessObject {
	private final SelectData data;

	BusinessObjectWithSelect(String id, Map<String, List<String>> data) {
		super(id);
		this.data = new SelectData(data);
	}

	/** The first selected value, or "" where there is none. */
	public String getSelectData(String selectable) {
		return data.first(selectable);
	}

	public StringList getSelectDataList(String selectable) {
		return data.all(selectable);
	}
}
