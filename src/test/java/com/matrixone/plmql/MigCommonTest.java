/*
 * Calls MigCommon directly on a small database written to a temporary file and checks the results
 * it leaves in its static fields. Those fields keep their values across tests, so each test resets
 * the ones it asserts on.
 */
package com.matrixone.plmql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.matrixone.plmql.SemanticRelationMigration.NewSR;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

class MigCommonTest {

	private static final String DB = String.join("\n",
			"bus\tP1\tPart\tx\tA\tvplm\tp\tpX-A\tpX-A\tm1",
			"bus\tP2\tPart\tx\tB\tvplm\tp\tpX-B\tpX-A\tm2",
			"bus\tC1\tCfg\tc\tA\tvplm\tp\tpC1\tpC1\tm3\tVPLMatt/VPMCfgCoreExpression/V_Expression=#1 AND NOT #2",
			"path\tC1\tSemanticRelation\tpX-B\tRoleSemantics=Include\tAppIndex=1",
			"path\tC1\tSemanticRelation\tpX-A\tRoleSemantics=Exclude\tAppIndex=2");

	@TempDir
	Path dir;

	private BusinessObjectWithSelect select(Context context, String id, String... selects) {
		StringList list = new StringList();
		list.addAll(List.of(selects));
		return BusinessObject.getSelectBusinessObjectData(context, new String[] { id }, list).get(0);
	}

	private Context context() throws Exception {
		Path db = dir.resolve("db.txt");
		Files.writeString(db, DB);
		return new Context(db.toString());
	}

	@Test
	void srsOnOneTargetWithOtherRolesAreNotMerged() throws Exception {
		Context context = context();
		// WarningMessage is appended to, not replaced, so it is cleared first.
		MigCommon.WarningMessage = null;
		BusinessObjectWithSelect c1 = select(context, "C1", "attribute[VPLMatt/VPMCfgCoreExpression/V_Expression]",
				"paths[SemanticRelation].path.element.physicalid", "paths[SemanticRelation].path.element.logicalid",
				"paths[SemanticRelation].path.element.type", "paths[SemanticRelation].path.attribute[RoleSemantics]",
				"paths[SemanticRelation].path.attribute[AppIndex]");

		// TraceOn is false unless set, so nothing is written.
		List<NewSR> srs = MigCommon.getNewSRObjectListAfterBranching(context, c1, new DataMigrationWriter(new StringWriter()));

		// Both SRs end on pX-A, as the compiled expression shows, but their roles differ, so
		// neither is merged. Thus no operand is renumbered, BinaryExpression stays null, and no
		// warning is added.
		assertEquals(2, srs.size());
		assertEquals("Exclude", srs.get(1).role);
		assertNull(MigCommon.BinaryExpression);
		assertNull(MigCommon.WarningMessage);
		assertEquals("pX-A AND NOT pX-A", MigCommon.CompiledBinaryExpression);
	}

	@Test
	void updateDisciplineRefusesAnotherType() throws Exception {
		Context context = context();
		MigCommon.ErrorMessage = null;

		// The writer can be null because the type check throws before any trace; C1's type is Cfg,
		// not Part.
		assertThrows(Exception.class, () -> MigCommon.updateDiscipline(context, select(context, "C1", "type"), "Part", "CfgEffectivity", null));

		assertNotNull(MigCommon.ErrorMessage);
		// A fresh select shows the discipline was never set, since the throw comes before
		// setAttributes.
		assertEquals("", select(context, "C1", "attribute[VPLMatt/PLMEntity/V_discipline]").getSelectData("attribute[VPLMatt/PLMEntity/V_discipline]"));
	}
}
