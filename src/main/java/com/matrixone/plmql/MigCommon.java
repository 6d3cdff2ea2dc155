package com.matrixone.plmql;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.matrixone.plmql.SemanticRelationMigration.NewSR;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ErrorObject;
import matrix.util.StringList;

/**
 * Conversions shared by the migration programs. Their results are left in the static fields, which
 * the programs read and reset between objects. With TraceOn, each change made is written to the
 * writer. A conversion that fails sets ErrorMessage to the cause, then throws.
 */
public class MigCommon {

	/**
	 * These are static, so each conversion overwrites the previous object's results, and one
	 * object must be converted at a time.
	 */
	public static boolean TraceOn = false;
	public static boolean Ren_Migration = false;
	/** Set when an old-model effectivity has an empty expression. */
	public static boolean IsActivateDeactivateData = false;
	public static String ErrorMessage = null;
	/**
	 * The conversions append to this with "; " and never reset it, so the caller must set it to
	 * null between objects.
	 */
	public static String WarningMessage = null;
	/** The new V_Expression, null when it does not change. */
	public static String BinaryExpression = null;
	/** The expression with each #n operand replaced by the physicalid that SR n points at. */
	public static String CompiledBinaryExpression = null;

	private static final String EXPRESSION_ATTR = "VPLMatt/VPMCfgCoreExpression/V_Expression";
	/**
	 * The method indexes these selected lists together, so bo must have been read with all five of
	 * these selectables and the expression.
	 */
	private static final String SR_PATHS = "paths[SemanticRelation].path.";
	/**
	 * Digits are matched greedily, so "#12" gives group "12" and is never taken for operand 1.
	 */
	private static final Pattern OPERAND = Pattern.compile("#(\\d+)");

	/** Appends the line "id type message" to out, or to a new UnMigratedObjects.log when out is null. */
	public static FileWriter logErrorObjects(FileWriter out, String id, String type, String message) throws IOException {
		if (out == null) {
			out = new FileWriter("UnMigratedObjects.log", true);
		}
		out.write(id + " " + type + " " + message + System.lineSeparator());
		out.flush();
		return out;
	}

	/**
	 * Points each SR of the object at the first revision of its element's family and merges the SRs
	 * that then end on the same target with the same role.
	 *
	 * @return the new SRs, or null when the object has none or none of them moves
	 */
	public static List<NewSR> getNewSRObjectListAfterBranching(Context context, BusinessObjectWithSelect bo, DataMigrationWriter writer) throws Exception {
		// Cleared before either early return, so a caller never reads the previous object's
		// expressions.
		BinaryExpression = null;
		CompiledBinaryExpression = null;
		StringList physicalids = bo.getSelectDataList(SR_PATHS + "element.physicalid");
		StringList logicalids = bo.getSelectDataList(SR_PATHS + "element.logicalid");
		StringList types = bo.getSelectDataList(SR_PATHS + "element.type");
		StringList roles = bo.getSelectDataList(SR_PATHS + "attribute[RoleSemantics]");
		StringList appIndexes = bo.getSelectDataList(SR_PATHS + "attribute[AppIndex]");
		String expression = bo.getSelectData("attribute[" + EXPRESSION_ATTR + "]");
		if (physicalids.isEmpty()) {
			return null;
		}

		// The family's first revision has physicalid == logicalid.
		boolean moved = false;
		for (int i = 0; i < physicalids.size(); i++) {
			if (!physicalids.get(i).equals(logicalids.get(i))) {
				// Every target is checked before any SR is traced or merged, so a missing revision
				// throws with nothing added to the writer or WarningMessage.
				if (!SemanticRelationMigration.exists(context, logicalids.get(i))) {
					ErrorMessage = "missing revision: no object has physicalid " + logicalids.get(i) + ", the first revision of " + physicalids.get(i);
					throw new Exception(ErrorMessage);
				}
				moved = true;
			}
		}
		// When no SR moves, null means nothing to rewrite, even if two SRs already share a target
		// and role.
		if (!moved) {
			return null;
		}

		List<NewSR> newSRs = new ArrayList<>();
		Map<String, String> mergedOperands = new HashMap<>();
		Map<String, String> compiledOperands = new HashMap<>();
		for (int i = 0; i < physicalids.size(); i++) {
			String target = logicalids.get(i);
			if (!target.equals(physicalids.get(i))) {
				trace(writer, "SR #" + appIndexes.get(i) + " (" + types.get(i) + ") moved from " + physicalids.get(i) + " to " + target);
			}
			NewSR earlier = null;
			for (NewSR sr : newSRs) {
				// The role must match too, so two SRs on one target with different roles both
				// stay.
				if (sr.elements[0].equals(target) && sr.role.equals(roles.get(i))) {
					// At most one entry can match, because a second SR with the same target and
					// role is merged here instead of being added.
					earlier = sr;
				}
			}
			if (earlier != null) {
				// For example, SRs #1 and #2 both ending on pX-A with one role turn "#1 OR #2"
				// into "#1 OR #1".
				mergedOperands.put(appIndexes.get(i), "#" + earlier.appIndex);
				String warning = "SR #" + appIndexes.get(i) + " merged into SR #" + earlier.appIndex;
				WarningMessage = (WarningMessage == null) ? warning : WarningMessage + "; " + warning;
				trace(writer, warning);
			} else {
				// The kept SR keeps its old AppIndex, so indexes can have gaps (1 and 3). A
				// non-numeric AppIndex throws NumberFormatException without setting ErrorMessage.
				NewSR sr = new NewSR(new String[] { target }, roles.get(i), Integer.parseInt(appIndexes.get(i)));
				newSRs.add(sr);
				compiledOperands.put(String.valueOf(sr.appIndex), target);
			}
		}
		// This is a single pass, so an operand rewritten to "#1" is not then looked up again.
		String newExpression = replaceOperands(expression, mergedOperands);
		// BinaryExpression stays null when no operand was merged.
		if (!newExpression.equals(expression)) {
			BinaryExpression = newExpression;
			trace(writer, "V_Expression: " + expression + " -> " + newExpression);
		}
		if (!newExpression.isEmpty()) {
			// Only kept indexes are in the map, and merged operands already point at them. For
			// example, "#1 AND NOT #3" with 1 -> pX-A and 3 -> pY-A gives "pX-A AND NOT pY-A".
			CompiledBinaryExpression = replaceOperands(newExpression, compiledOperands);
			trace(writer, "Compiled expression: " + CompiledBinaryExpression);
		}
		return newSRs;
	}

	/** Replaces each #n operand that the map names by its value; the others stay. */
	private static String replaceOperands(String expression, Map<String, String> replacements) {
		Matcher operand = OPERAND.matcher(expression);
		StringBuilder result = new StringBuilder();
		while (operand.find()) {
			// quoteReplacement keeps a "$" or "\" in a value from being read as a group reference.
			// Unmapped operands are written back unchanged.
			operand.appendReplacement(result, Matcher.quoteReplacement(replacements.getOrDefault(operand.group(1), operand.group())));
		}
		operand.appendTail(result);
		return result.toString();
	}

	/**
	 * Turns the old-model SRs, one row of pointed elements each, into new ones (row i gets AppIndex
	 * i+1) and their physicalids in the object's V_Expression into #AppIndex operands.
	 *
	 * @param notRead the caller passes null
	 * @return the new SRs, or null when no row has an element
	 */
	public static List<NewSR> getNewSRObjectList(Context context, ErrorObject[][] pointed, Object notRead, BusinessObjectWithSelect bo, DataMigrationWriter writer) throws Exception {
		BinaryExpression = null;
		IsActivateDeactivateData = false;
		List<NewSR> newSRs = new ArrayList<>();
		boolean anyElement = false;
		for (int i = 0; i < pointed.length; i++) {
			String[] elements = new String[pointed[i].length];
			for (int j = 0; j < elements.length; j++) {
				// The first element with an error throws before anything is written to the object,
				// and ErrorMessage carries that element's text.
				if (pointed[i][j].getError() != null) {
					ErrorMessage = pointed[i][j].getError();
					throw new Exception(ErrorMessage);
				}
				elements[j] = pointed[i][j].getValue();
			}
			// A row with no element still gets an SR, so row i keeps AppIndex i+1.
			anyElement |= elements.length != 0;
			newSRs.add(new NewSR(elements, "", i + 1));
		}
		if (!anyElement) {
			return null;
		}

		// This reads the stored value from the database, not the selected data.
		String expression = bo.getAttributeValues(context, EXPRESSION_ATTR).getValue();
		if (expression.isEmpty()) {
			IsActivateDeactivateData = true;
			trace(writer, "Empty expression: activate/deactivate data");
		} else {
			String newExpression = expression;
			for (NewSR sr : newSRs) {
				for (String element : sr.elements) {
					// This is plain substring replacement, SR by SR. Rows {pX-A} and {pY-A} turn
					// "pX-A AND NOT pY-A" into "#1 AND NOT #2". An element in two rows takes the
					// first row's index.
					newExpression = newExpression.replace(element, "#" + sr.appIndex);
				}
			}
			// Unlike the branching conversion, this is set even when the text does not change.
			BinaryExpression = newExpression;
			trace(writer, "V_Expression: " + expression + " -> " + newExpression);
		}
		return newSRs;
	}

	/** Sets the object's discipline; the selected type must be the given one. */
	public static void updateDiscipline(Context context, BusinessObjectWithSelect bo, String type, String discipline, DataMigrationWriter writer) throws Exception {
		String selectedType = bo.getSelectData("type");
		// The check comes before any write, so on a type mismatch the discipline stays as it was.
		if (!type.equals(selectedType)) {
			ErrorMessage = "type " + selectedType + " is not " + type;
			throw new Exception(ErrorMessage);
		}
		AttributeList attributes = new AttributeList(1);
		attributes.addElement(new Attribute(new AttributeType("VPLMatt/PLMEntity/V_discipline"), discipline));
		bo.setAttributes(context, attributes);
		trace(writer, "Discipline set to " + discipline);
	}

	/** Sets the object's type and policy and returns it. */
	public static BusinessObject changeType(Context context, BusinessObject bo, String type, String policy, DataMigrationWriter writer) throws Exception {
		// Returns the same object it was given.
		bo.change(context, type, policy);
		trace(writer, "Type set to " + type + ", policy to " + policy);
		return bo;
	}

	private static void trace(DataMigrationWriter writer, String line) throws IOException {
		// The writer is read only when TraceOn is set, so callers may pass null otherwise.
		if (TraceOn) {
			writer.writeln(line);
		}
	}
}
