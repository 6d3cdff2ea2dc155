// Stand-in for the host database server's API: one line of the text database, a business object
// ("bus"), a relationship ("rel") or a path ("path"), its fixed columns and its attributes.
package matrix.db;

import java.util.LinkedHashMap;
import java.util.Map;

final class Record {
	private static final String[] BUS = { "id", "type", "name", "revision", "vault", "policy", "physicalid", "logicalid", "majorid" };
	private static final String[] REL = { "id", "type", "from.id", "to.id" };
	private static final String[] PATH = { "owner", "type", "elements" };

	final String kind;
	final Map<String, String> fields = new LinkedHashMap<>();
	final Map<String, String> attributes = new LinkedHashMap<>();

	Record(String line) {
		String[] columns = line.split("\t");
		kind = columns[0];
		String[] names;
		switch (kind) {
			case "bus": names = BUS; break;
			case "rel": names = REL; break;
			case "path": names = PATH; break;
			default: throw new IllegalArgumentException("Unknown record: " + line);
		}
		for (int i = 1; i < columns.length; i++) {
			if (i <= names.length) {
				fields.put(names[i - 1], columns[i]);
			} else {
				int equals = columns[i].indexOf('=');
				attributes.put(columns[i].substring(0, equals), columns[i].substring(equals + 1));
			}
		}
	}

	void setAttributes(AttributeList values) {
		for (Attribute attribute : values) {
			attributes.put(attribute.type.name, attribute.getValue());
		}
	}

	String line() {
		StringBuilder line = new StringBuilder(kind);
		fields.values().forEach(value -> line.append('\t').append(value));
		attributes.forEach((name, value) -> line.append('\t').append(name).append('=').append(value));
		return line.toString();
	}
}
