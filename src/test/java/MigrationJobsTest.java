/*
 * Runs each migration program in its own JVM through ExecuteProgram, on a fresh copy of the
 * example database in a temporary folder, then reopens the database file to check what the program
 * committed. Every test starts from the same copied files, so no run sees another's changes and
 * the example folder is never written. The tests check selected values, log files in the folder
 * and printed output.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.StringList;

/** Each program run as the host runs it, through the stand-in start, on a copy of the example database. */
class MigrationJobsTest {

	@TempDir
	Path dir;

	@BeforeEach
	void copyExample() throws Exception {
		// The basedir system property must name the project folder; the try block closes the
		// directory stream.
		try (Stream<Path> files = Files.list(Path.of(System.getProperty("basedir"), "stubs", "example"))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, dir.resolve(file.getFileName()));
			}
		}
	}

	/** Runs ExecuteProgram on db.txt in the copy's folder; returns what it printed. */
	private String run(String... programAndArgs) throws Exception {
		// The child uses the same java binary and class path as the test, so it finds the program
		// classes and matrix.db. Its working directory is the temporary folder, so db.txt and any
		// relative log file resolve there.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "ExecuteProgram", "db.txt"));
		command.addAll(List.of(programAndArgs));
		// Stderr is merged into stdout so one read captures both and the child cannot block on an
		// unread error pipe.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		// The exit code is what mxMain returned; the printed output becomes the failure message.
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	private List<String> select(String id, String selectable) throws Exception {
		StringList selects = new StringList();
		selects.add(selectable);
		// A new Context rereads the file, so it sees only what the child committed.
		Context context = new Context(dir.resolve("db.txt").toString());
		// get(0) is null when no object has the id, and the call then fails.
		return BusinessObject.getSelectBusinessObjectData(context, new String[] { id }, selects).get(0).getSelectDataList(selectable);
	}

	private static final String EXPRESSION = "attribute[VPLMatt/VPMCfgCoreExpression/V_Expression]";
	private static final String SR_ELEMENTS = "paths[SemanticRelation].path.element.physicalid";
	private static final String SR_INDEXES = "paths[SemanticRelation].path.attribute[AppIndex]";

	@Test
	void argumentCheckPrintsHelpOrArguments() throws Exception {
		assertTrue(run("emxVPMConfigurationMigration_mxJPO", "-h").contains("HELP"));
		assertTrue(run("emxVPMConfigurationMigration_mxJPO").contains("HELP"));
		// Two arguments, so the program echoes them instead of printing help.
		String output = run("emxVPMConfigurationMigration_mxJPO", "-scan", "x");
		assertFalse(output.contains("HELP"));
		assertTrue(output.contains("Arguments number: <2>") && output.contains("Argument[1] : <x>"), output);
	}

	@Test
	void applicabilityBranchingMovesMergesSkipsAndRollsBack() throws Exception {
		// The output folder must exist before the run; the logs read below are written into it.
		Files.createDirectory(dir.resolve("out"));
		run("emxConfigMigration_Applicability_Branching_mxJPO", "ApplicabilityIds.txt", "out");

		// AP1 keeps AppIndex 1 and 3 and its expression reads #1 twice, so SR 2 was merged into SR
		// 1.
		assertEquals(List.of("pX-A", "pY-A"), select("AP1", SR_ELEMENTS));
		assertEquals(List.of("1", "3"), select("AP1", SR_INDEXES));
		assertEquals(List.of("(#1 OR #1) AND NOT #3"), select("AP1", EXPRESSION));
		// The compiled expression maps #1 to pX-A and #3 to pY-A.
		assertEquals(List.of("(pX-A OR pX-A) AND NOT pY-A"), select("AP1", "attribute[VPLMatt/VPMCfgApplicability/V_CompiledExpression]"));
		assertEquals(List.of("pY-A"), select("AP2", SR_ELEMENTS));
		assertEquals(List.of(""), select("AP2", "attribute[VPLMatt/VPMCfgApplicability/V_CompiledExpression]"));
		assertEquals(List.of("pX-B"), select("AP3", SR_ELEMENTS));
		assertEquals(List.of("pZ-B"), select("AP4", SR_ELEMENTS));
		String log = Files.readString(dir.resolve("out/UnMigratedObjects.log"));
		// The line is "id type message"; AP4 failed because its first revision is missing, so it
		// keeps pZ-B.
		assertTrue(log.contains("AP4 VPLMtyp/PLMCfgEffectivity missing revision"), log);
		assertTrue(Files.readString(dir.resolve("out/ApplicabilityMigration.log")).contains("Number of WSNE : 1"));
	}

	@Test
	void effectivityBranchingLogsUnderTheJobListsName() throws Exception {
		Files.createDirectory(dir.resolve("out"));
		// The job list EffIdsAt1.txt names the log EffLog1.log.
		run("emxConfigMigration_Effectivity_Branching_mxJPO", "EffIdsAt1.txt", "out");

		assertEquals(List.of("pX-A", "pY-A"), select("EB1", SR_ELEMENTS));
		assertEquals(List.of("#1 OR #1 OR #3"), select("EB1", EXPRESSION));
		assertEquals(List.of("pZ-B"), select("EB2", SR_ELEMENTS));
		assertTrue(Files.readString(dir.resolve("out/EffLog1.log")).contains("Successfully migrated(total): 1    Failed: 1"));
	}

	@Test
	void queryBranchingWritesTheCompiledExpression() throws Exception {
		// With no output folder, the summary is read from the printed output, which must match
		// character for character.
		String output = run("emxConfigMigration_Query_Branching_mxJPO", "QueryIds.txt");

		assertEquals(List.of("pX-A", "pY-A"), select("Q1", SR_ELEMENTS));
		assertEquals(List.of("#1 AND #2"), select("Q1", EXPRESSION));
		assertEquals(List.of("pX-A AND pY-A"), select("Q1", "attribute[VPLMatt/VPMCfgConfiguration/V_CompiledExpression]"));
		assertEquals(List.of(""), select("Q2", "attribute[VPLMatt/VPMCfgConfiguration/V_CompiledExpression]"));
		assertTrue(output.contains("Successfully migrated fot this batch: 1    Failed: 0"), output);
	}

	@Test
	void oldModelEffectivityConvertsResetsOwnerAndRollsBack() throws Exception {
		run("emxConfigMigration_Effectivity_mxJPO", "EffectivityIds.txt");

		// E1 gets the new type, policy and discipline; row i of its old SRs becomes AppIndex i+1.
		assertEquals(List.of("VPLMtyp/VPMCfgEffectivity"), select("E1", "type"));
		assertEquals(List.of("VPLM_SMB_PORT_CX"), select("E1", "policy"));
		assertEquals(List.of("CfgEffectivity"), select("E1", "attribute[VPLMatt/PLMEntity/V_discipline]"));
		assertEquals(List.of("pX-A", "pY-A"), select("E1", SR_ELEMENTS));
		assertEquals(List.of("1", "2"), select("E1", SR_INDEXES));
		assertEquals(List.of("#1 AND NOT #2"), select("E1", EXPRESSION));
		assertTrue(Files.readString(dir.resolve("db.txt")).contains("pE1\tVPLMatt/VPMSemanticRelation/V_TargetTypes=VPMCfgEffectivity/VPMCfgEffectivity"));

		// Only R2 is reset; R1 keeps its config context.
		assertEquals(List.of("FALSE"), select("R2", "attribute[VPLMatt/PLMReference/V_hasConfigContext]"));
		assertEquals(List.of("0"), select("R2", "attribute[VPLMatt/PLMReference/V_EffectivityKind]"));
		assertEquals(List.of("TRUE"), select("R1", "attribute[VPLMatt/PLMReference/V_hasConfigContext]"));

		// pW-A does not exist, so the conversion throws and E3 keeps its old type, empty
		// discipline and no SR paths.
		assertEquals(List.of("VPLMtyp/PLMCfgEffectivity"), select("E3", "type"));
		assertEquals(List.of(""), select("E3", "attribute[VPLMatt/PLMEntity/V_discipline]"));
		assertEquals(List.of(), select("E3", SR_ELEMENTS));
		// With no output folder, UnMigratedObjects.log is written in the working directory.
		assertTrue(Files.readString(dir.resolve("UnMigratedObjects.log")).contains("E3 VPLMtyp/PLMCfgEffectivity No object has physicalid pW-A"));

		// E9 is in no record, so the program reports a null object and still exits with 0, as run
		// requires.
		Files.writeString(dir.resolve("unknown.txt"), "E9\n");
		String output = run("emxConfigMigration_Effectivity_mxJPO", "unknown.txt");
		assertTrue(output.contains("Null object while processing batch."), output);
	}
}
