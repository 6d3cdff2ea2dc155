// Stand-in for the host database server's API: a business object of the text database, by id.
// Only what the migration programs and com.matrixone.plmql call.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {
	final String id;

	BusinessObject(String id) {
		this.id = id;
	}

	/** One entry per id, in order: the selected values, or null where no object has the id. */
	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids, StringList selects) {
		BusinessObjectWithSelectList objects = new BusinessObjectWithSelectList();
		for (String id : ids) {
			Record record = context.find("bus", "id", id);
			objects.add(record == null ? null : new BusinessObjectWithSelect(id, context.select(record, selects)));
		}
		return objects;
	}

	private Record record(Context context) throws MatrixException {
		Record record = context.find("bus", "id", id);
		if (record == null) {
			throw new MatrixException("No business object " + id);
		}
		return record;
	}

	public void setAttributes(Context context, AttributeList attributes) throws MatrixException {
		Record record = record(context);
		record.setAttributes(attributes);
	}

	/** The attribute's value, empty where the object lacks it. */
	public Attribute getAttributeValues(Context context, String name) throws MatrixException {
		return new Attribute(new AttributeType(name), record(context).attributes.getOrDefault(name, ""));
	}

	public void change(Context context, String type, String policy) throws MatrixException {
		Record record = record(context);
		record.fields.put("type", type);
		record.fields.put("policy", policy);
	}

	/** Adds a path of the type through the elements, given by physicalid. */
	public void addPath(Context context, String type, String[] elementPhysicalids, AttributeList attributes) throws MatrixException {
		record(context);
		for (String physicalid : elementPhysicalids) {
			if (context.find("bus", "physicalid", physicalid) == null) {
				throw new MatrixException("No business object has physicalid " + physicalid);
			}
		}
		Record path = new Record(String.join("\t", "path", id, type, String.join(",", elementPhysicalids)));
		path.setAttributes(attributes);
		context.records.add(path);
	}

	public void removePaths(Context context, String type) throws MatrixException {
		record(context);
		context.records.removeIf(r -> r.kind.equals("path") && r.fields.get("owner").equals(id) && r.fields.get("type").equals(type));
	}
}
