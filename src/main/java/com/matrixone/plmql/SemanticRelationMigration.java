package com.matrixone.plmql;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ErrorObject;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Reads the old-model semantic relations (SRs) of an object and rewrites its new-model ones, the
 * paths of type SemanticRelation.
 */
public class SemanticRelationMigration {

	private static final String SR_PATH_TYPE = "SemanticRelation";
	private static final String OLD_SR_REL_TYPE = "VPLMrel/VPMSemanticRelation";
	private static final String OLD_SR_TARGET_PIDS = "attribute[VPLMatt/VPMSemanticRelation/V_TargetPIDs]";

	/** An entry of the new SR lists: the pointed elements (by physicalid), the role and the AppIndex. */
	public static class NewSR {
		public final String[] elements;
		public final String role;
		public final int appIndex;

		public NewSR(String[] elements, String role, int appIndex) {
			this.elements = elements;
			this.role = role;
			this.appIndex = appIndex;
		}
	}

	/**
	 * One row per old-model SR from the object's owner to the object, one ErrorObject per
	 * physicalid in its V_TargetPIDs, with an error where no object has that physicalid.
	 */
	public static ErrorObject[][] GetPointedElementsFromOwner(Context context, BusinessObjectWithSelect bo) throws MatrixException {
		// Only SRs coming from this owner count; SRs to bo from other objects are skipped below.
		String ownerId = bo.getSelectData("to[VPLMrel/PLMConnection/V_Owner].from.id");
		RelationshipQuery query = new RelationshipQuery();
		query.open(context);
		query.setRelationshipType(OLD_SR_REL_TYPE);
		// The query filters on the target side only; the owner is checked in Java per row.
		query.setWhereExpression("to.id == '" + bo.getSelectData("id") + "'");
		StringList selects = new StringList();
		selects.add("from.id");
		selects.add(OLD_SR_TARGET_PIDS);
		List<ErrorObject[]> rows = new ArrayList<>();
		// Short.MAX_VALUE caps the rows read at 32767.
		RelationshipQueryIterator srs = query.getIterator(context, selects, Short.MAX_VALUE);
		while (srs.hasNext()) {
			RelationshipWithSelect sr = srs.next();
			if (!sr.getSelectData("from.id").equals(ownerId)) {
				continue;
			}
			List<ErrorObject> row = new ArrayList<>();
			String targetPids = sr.getSelectData(OLD_SR_TARGET_PIDS);
			// Empty V_TargetPIDs gives an empty row, not one "" element. Parts are not trimmed, so
			// "pX-A,pY-A" gives two entries.
			for (String physicalid : targetPids.isEmpty() ? new String[0] : targetPids.split(",")) {
				// This text becomes ErrorMessage in MigCommon.getNewSRObjectList and then the
				// UnMigratedObjects.log line.
				row.add(new ErrorObject(physicalid, exists(context, physicalid) ? null : "No object has physicalid " + physicalid));
			}
			rows.add(row.toArray(new ErrorObject[0]));
		}
		srs.close();
		return rows.toArray(new ErrorObject[0][]);
	}

	/** Whether an object has the physicalid. */
	static boolean exists(Context context, String physicalid) {
		Query query = new Query();
		query.setWhereExpression("physicalid == '" + physicalid + "'");
		// A limit of 1 is enough, because only whether a match exists is needed.
		QueryIterator found = query.getIterator(context, new StringList(), (short) 1);
		boolean exists = found.hasNext();
		found.close();
		return exists;
	}

	/** Removes the object's SemanticRelation paths. */
	public static void DeleteSRs(Context context, BusinessObject bo) throws MatrixException {
		// Call this before CreateSRs, otherwise the old paths remain beside the new ones.
		bo.removePaths(context, SR_PATH_TYPE);
	}

	/** Adds a SemanticRelation path per entry of the list of NewSR. */
	public static void CreateSRs(Context context, BusinessObject bo, List<?> newSRs) throws MatrixException {
		for (Object entry : newSRs) {
			// A non-NewSR entry throws ClassCastException, and the paths added before it stay.
			NewSR sr = (NewSR) entry;
			AttributeList attributes = new AttributeList(2);
			attributes.addElement(new Attribute(new AttributeType("RoleSemantics"), sr.role));
			// Written as decimal text, which MigCommon reads back with Integer.parseInt.
			attributes.addElement(new Attribute(new AttributeType("AppIndex"), String.valueOf(sr.appIndex)));
			bo.addPath(context, SR_PATH_TYPE, sr.elements, attributes);
		}
	}
}
