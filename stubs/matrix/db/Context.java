// Stand-in for the host database server's API: a session on a database kept in one text file, a
// record a line, tab-separated, '#' starting a comment (stubs/example/db.txt shows the format).
// start opens a transaction, commit writes the whole store back to the file, abort reloads it.
package matrix.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

public class Context {
	private static final Pattern ATTRIBUTE = Pattern.compile("attribute\\[(.+)\\]");
	private static final Pattern TO = Pattern.compile("to\\[(.+)\\]\\.from\\.id");
	private static final Pattern PATHS = Pattern.compile("paths\\[(.+?)\\]\\.path\\.(?:element\\.(\\w+)|attribute\\[(.+)\\])");
	private static final Pattern WHERE = Pattern.compile("(.+?) == '(.*)'");

	private final Path file;
	final List<Record> records = new ArrayList<>();
	private boolean transactionActive = false;

	public Context(String file) throws MatrixException {
		this.file = Path.of(file);
		load();
	}

	public boolean isTransactionActive() {
		return transactionActive;
	}

	/** Opens a transaction; the stand-in does not read the options. */
	public void start(boolean... options) {
		transactionActive = true;
	}

	public void commit() throws MatrixException {
		List<String> lines = new ArrayList<>();
		records.forEach(record -> lines.add(record.line()));
		try {
			Files.write(file, lines);
		} catch (IOException e) {
			throw new MatrixException("Cannot write " + file + ": " + e);
		}
		transactionActive = false;
	}

	public void abort() throws MatrixException {
		load();
		transactionActive = false;
	}

	private void load() throws MatrixException {
		records.clear();
		try {
			for (String line : Files.readAllLines(file)) {
				if (!line.isBlank() && !line.startsWith("#")) {
					records.add(new Record(line));
				}
			}
		} catch (IOException e) {
			throw new MatrixException("Cannot read " + file + ": " + e);
		}
	}

	/** The first record of the kind whose field has the value, or null. */
	Record find(String kind, String field, String value) {
		for (Record record : records) {
			if (record.kind.equals(kind) && value.equals(record.fields.get(field))) {
				return record;
			}
		}
		return null;
	}

	/** Records of the kind (and type, unless null) that the where clause selects, at most limit. */
	List<Record> query(String kind, String type, String where, short limit) {
		Matcher clause = WHERE.matcher(where);
		if (!clause.matches()) {
			throw new IllegalArgumentException("Unsupported where clause: " + where);
		}
		List<Record> found = new ArrayList<>();
		for (Record record : records) {
			if (found.size() < limit && record.kind.equals(kind) && (type == null || type.equals(record.fields.get("type")))
					&& select(record, clause.group(1)).contains(clause.group(2))) {
				found.add(record);
			}
		}
		return found;
	}

	Map<String, List<String>> select(Record record, List<String> selectables) {
		Map<String, List<String>> data = new LinkedHashMap<>();
		for (String selectable : selectables) {
			data.put(selectable, select(record, selectable));
		}
		return data;
	}

	private List<String> select(Record record, String selectable) {
		List<String> values = new ArrayList<>();
		Matcher m;
		if (record.fields.containsKey(selectable)) {
			values.add(record.fields.get(selectable));
		} else if ((m = ATTRIBUTE.matcher(selectable)).matches()) {
			values.add(record.attributes.getOrDefault(m.group(1), ""));
		} else if ((m = TO.matcher(selectable)).matches()) {
			for (Record rel : records) {
				if (rel.kind.equals("rel") && rel.fields.get("type").equals(m.group(1)) && rel.fields.get("to.id").equals(record.fields.get("id"))) {
					values.add(rel.fields.get("from.id"));
				}
			}
		} else if ((m = PATHS.matcher(selectable)).matches()) {
			for (Record path : records) {
				if (path.kind.equals("path") && path.fields.get("type").equals(m.group(1)) && path.fields.get("owner").equals(record.fields.get("id"))) {
					if (m.group(3) != null) {
						values.add(path.attributes.getOrDefault(m.group(3), ""));
						continue;
					}
					for (String physicalid : path.fields.get("elements").split(",")) {
						Record element = find("bus", "physicalid", physicalid);
						values.add(element == null ? "" : element.fields.get(m.group(2)));
					}
				}
			}
		} else {
			throw new IllegalArgumentException("Unsupported selectable: " + selectable);
		}
		return values;
	}
}
