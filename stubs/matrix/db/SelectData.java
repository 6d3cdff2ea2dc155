// Stand-in for the host database server's API: the values selected on an object or relationship.
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.StringList;

final class SelectData {
	private final Map<String, List<String>> data;

	SelectData(Map<String, List<String>> data) {
		this.data = data;
	}

	String first(String selectable) {
		List<String> values = data.get(selectable);
		return values == null || values.isEmpty() ? "" : values.get(0);
	}

	StringList all(String selectable) {
		StringList values = new StringList();
		values.addAll(data.getOrDefault(selectable, List.of()));
		return values;
	}
}
