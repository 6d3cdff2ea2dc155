/*
 * Migrates query objects whose ids are listed one per line in the file named by args[0], in
 * batches of 100 fetched with one bulk select, each object in its own transaction.
 * MigCommon.getNewSRObjectListAfterBranching returns the new relation list and leaves expressions
 * in static MigCommon fields. A null list marks the object as skipped; otherwise non-empty
 * expressions are written and, if the list has entries, the semantic relations are deleted and
 * recreated before commit. An optional second argument names a directory for both the run log and
 * the unmigrated-objects log.
 */
import com.matrixone.jsystem.util.Sys;
import com.matrixone.plmql.CGEMatrixWriter;
import com.matrixone.plmql.DataMigrationWriter;
import com.matrixone.plmql.MigCommon;
import com.matrixone.plmql.SemanticRelationMigration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.MatrixWriter;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class emxConfigMigration_Query_Branching_mxJPO {

	public DataMigrationWriter writer;
	
	private static final String SR_REL_TYPE_AS_STRING_ = "VPLMrel/VPMSemanticRelation";
	private static final String SR_TargetTypes_ATTR = "VPLMatt/VPMSemanticRelation/V_TargetTypes";
	private static final String SRTARGET_NEWTYPE_FOR_EFF_STRING = "VPMCfgEffectivity/VPMCfgEffectivity";
	private static final String  SR_TargetPID_SELECTABLE = "attribute[VPLMatt/VPMSemanticRelation/V_TargetPIDs]";
	private static final String MX_TargetTypeOF_FromSR_whr = "relationship[" + SR_REL_TYPE_AS_STRING_ + "]." + "attribute[" + SR_TargetTypes_ATTR +"]";

	private boolean contextStarted = false;
	/**
	 * Set only when exactly two arguments are given; it then decides where the run log and the
	 * failure log go.
	 */
	private String outfiledir = null;
	
	public emxConfigMigration_Query_Branching_mxJPO() {
	}
	public emxConfigMigration_Query_Branching_mxJPO(Context context, String[] args) 	throws Exception	{
	}

	public int mxMain(Context context, String[] args) throws Exception {						
		if(args.length==2) {			
			outfiledir = args[1];
			// The log goes to QueryMigration.log in that directory, joined with "//"; with one
			// argument output goes to a MatrixWriter on the context.
			CGEMatrixWriter cgeMxWriter =  new CGEMatrixWriter(context, outfiledir+"//QueryMigration.log");
			writer = new DataMigrationWriter(cgeMxWriter);
			writer.writeln(" Output Path directory = "+outfiledir);
		}else{
			writer = new DataMigrationWriter(new MatrixWriter(context));
		}
		writer.writeln("emxConfigMigration_Query_Branching_mxJPO.mxMain start");
		MigCommon.TraceOn = null != Sys.getEnvEx("CGE_TraceOn");
		writer.writeln("Trace CGE: " + MigCommon.TraceOn);
		
		String fileName  = args[0];
		writer.writeln(" Input File name = " + fileName);
		try {
			ProcessDataFromFile(context,fileName);
			writer.writeln("emxConfigMigration_Query_Branching_mxJPO.mxMain end");
		} finally {
			writer.flush();
			writer.close();
		}
		return 0;
	}


	/**
	 * Batches like the effectivity migration: every line is an id, 100 lines make a batch, and the
	 * remainder runs after the loop.
	 */
	private void ProcessDataFromFile(Context context, String fileName)	throws FileNotFoundException, IOException 	{
		StringList  objBatchList=new StringList();
		StringList objectSelects = new StringList();
		objectSelects.add("id");
		objectSelects.add("type");
		objectSelects.add("name");		
		objectSelects.add("vault");
		objectSelects.add("revision");
		objectSelects.add("physicalid");
		objectSelects.add("logicalid");
		objectSelects.add("majorid");
		// The expression, configuration and path selects travel with boQuery into
		// getNewSRObjectListAfterBranching.
		objectSelects.add("attribute[VPLMatt/VPMCfgCoreExpression/V_Expression]");
		objectSelects.add("attribute[VPLMatt/VPMCfgConfiguration/V_VariantSelectionMode]");
		objectSelects.add("attribute[VPLMatt/VPMCfgConfiguration/V_ApplyingView]");
		objectSelects.add("paths[SemanticRelation].path.element.physicalid");
		objectSelects.add("paths[SemanticRelation].path.element.logicalid");
		objectSelects.add("paths[SemanticRelation].path.element.type");
		objectSelects.add("paths[SemanticRelation].path.attribute[RoleSemantics]");
		objectSelects.add("paths[SemanticRelation].path.attribute[AppIndex]");
		objectSelects.add("to[VPLMrel/PLMConnection/V_Owner].from.id");

		File file = new File(fileName);
		try (BufferedReader reader = new BufferedReader(new FileReader(file)))
		{	
			String line = "";
			int counter_batch = 0;
			int counter_fullBatches = 0;
			int counter_success = 0;
			while ((line = reader.readLine()) != null) {
				counter_batch++; 			
				objBatchList.add(line);			
				if(counter_batch==100) 
				{
					writer.writeln("migration of n = "+(counter_fullBatches+1) +"th batch starting "); 
					counter_success =  counter_success+processBatchData(context,objBatchList,objectSelects);
					objBatchList = new StringList();
					counter_fullBatches++;
					writer.writeln("migration of "+counter_fullBatches*100+" object completed , starting for next 100"); 
					counter_batch = 0;
				}	
			}
			if(counter_batch!=0) 
			{
				counter_success = counter_success+processBatchData(context,objBatchList,objectSelects);
				writer.writeln("migration of last " +counter_batch +" object completed "); 
			}			
			// Skipped queries come back with the successes, so this total does not report them as
			// failed.
			writer.writeln("\n\nSuccessfully migrated(total): " + counter_success+"    Failed: "+(counter_fullBatches*100+counter_batch-counter_success));
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}
	}



		private int processBatchData(Context context,StringList objBatchList, StringList objectSelects) throws IOException {
			FileWriter fileWriter = null;
            // Opened in append mode at the start of each batch, so entries from earlier batches
            // and runs are kept; without an output directory it stays null.
            if(outfiledir!=null) fileWriter = new FileWriter(outfiledir+"//UnMigratedObjects.log",true);						
			
			int counter = 0;
			int successCounter = 0;
			int failCounter = 0;
			int skipped = 0;
			try {
			String[] objIdArr = objBatchList.toArray(new String[objBatchList.size()] );
			startContext(context);
			BusinessObjectWithSelectList objectList = BusinessObject.getSelectBusinessObjectData(context, objIdArr, objectSelects);
			
			BusinessObjectWithSelectItr it = new  BusinessObjectWithSelectItr(objectList);
			while(it.next()){
				// Opens a fresh transaction for each object once the previous one has committed or
				// aborted.
				startContext(context);
				MigCommon.ErrorMessage = null;
				MigCommon.WarningMessage = null;
				// Cleared per object so the previous query's expression is not written onto this
				// one.
				MigCommon.BinaryExpression = null; 
				
				BusinessObjectWithSelect boQuery = it.obj();				
				if(boQuery == null)
				{
					throw(new Exception("Null object while processing batch."));
				}
				String objId = boQuery.getSelectData("id");
				writer.writeln("\n Processing Query "+ ++counter+" th object of nth batch"+" (ID: "+objId+")");

					try {
						
						List objectListForNewSR = null;
						try {
							// Unlike the trace-only handlers of the effectivity migration, the
							// exception is always written to the log here.
							objectListForNewSR = MigCommon.getNewSRObjectListAfterBranching(context, boQuery, writer);
							} catch (Exception e) {								
								writer.write(e);									
								throw(new Exception("Failed to convert Query "));
							}
							// A null list means nothing to change: whatever the call did is
							// committed and the object counts as skipped, not as a success or a
							// failure.
							if(objectListForNewSR == null) {
								writer.write("No need to migrate Applicability , skipped") ;
								commitContext(context);
								skipped++;
								continue;
						    }
							// Collects up to two attributes so they go out in one write, made only
							// when at least one expression is non-empty.
							AttributeList attrList = new  AttributeList();	
									
							//Update expression attributes on the query
							if (MigCommon.BinaryExpression != null && MigCommon.BinaryExpression.length()!=0) {									
								AttributeType attributeType_Expression = new AttributeType("VPLMatt/VPMCfgCoreExpression/V_Expression");
								Attribute attribLi = new Attribute(attributeType_Expression, MigCommon.BinaryExpression);
								attrList.addElement(attribLi);									
							}
							if (MigCommon.CompiledBinaryExpression != null && MigCommon.CompiledBinaryExpression.length()!=0) {									
								AttributeType attributeType_Expression = new AttributeType("VPLMatt/VPMCfgConfiguration/V_CompiledExpression");
								Attribute attribLi = new Attribute(attributeType_Expression,MigCommon.CompiledBinaryExpression);
								attrList.addElement(attribLi);
							}		
							if(attrList.size() !=0)
							  boQuery.setAttributes(context, attrList);
							
							//For Changing Query pointer to corresponding object
							if(objectListForNewSR.size() != 0) {
								writer.write("Updating SRs ");
								try {	
									// Delete and create share one handler, so either failing gives
									// the same message and the abort below undoes both.
									SemanticRelationMigration.DeleteSRs(context, boQuery);
									SemanticRelationMigration.CreateSRs(context, boQuery, objectListForNewSR);										
									} catch (Exception e) {																		
										writer.write(e);
										throw(new Exception("Failed to update SRs of object."));
									}
							}
			commitContext(context);	
			successCounter++;

			} catch(Exception e)
			{					
				// The abort rolls back this object's changes, and the loop moves to the next
				// object without committing.
				writer.writeln("Error while migrating object : "+objId);					
				writer.write(e);
				if(MigCommon.ErrorMessage==null) MigCommon.ErrorMessage = e.toString();
				fileWriter = MigCommon.logErrorObjects(fileWriter,objId, "VPLMtyp/PLMCfgEffectivity", MigCommon.ErrorMessage);
				failCounter++;
				abortContext(context);					
			}										
			}
				// This per-batch summary leaves skipped objects out of both counts.
				writer.writeln("\n\nSuccessfully migrated fot this batch: " + successCounter+"    Failed: "+failCounter);
				if(failCounter!=0)
					writer.writeln("\n Please check UnMigratedObjects.log");				
			}
			catch (MatrixException e) {
				writer.writeln(" MatrixException found ");
				writer.write(e);
				abortContext(context);
			}
			catch (Exception e) {
				writer.writeln(" Exception found ");
				writer.write(e);
				abortContext(context);
			}
			finally {
				if(fileWriter != null)	{
					fileWriter.flush();
					fileWriter.close();
				}
				// Returning from finally discards any exception not already caught, so the caller
				// always gets the partial count, skipped queries included.
				return 	successCounter+skipped;
			}
	}

		
		/**
		 * Starts a transaction only when none is active and records that it did, as in the
		 * effectivity migration.
		 */
		private void startContext(Context context) throws MatrixException {
			if(!context.isTransactionActive()) {
				context.start(true, true, true);
				contextStarted = true;
			}
		}
		
		/**
		 * Aborts only a transaction this class opened.
		 */
		private void abortContext(Context context) throws MatrixException {
			if(contextStarted) {
				context.abort();
				contextStarted = false;
			}
		}
		
		/**
		 * Commits whatever transaction is active and clears the flag.
		 */
		private void commitContext(Context context) throws MatrixException {
			if(context.isTransactionActive()) {
				context.commit();
				contextStarted = false;
			}
		}


	}
