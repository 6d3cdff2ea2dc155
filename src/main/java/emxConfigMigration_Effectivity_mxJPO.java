/*
 * Migrates effectivity objects whose ids are listed one per line in the file named by args[0], in
 * batches of 100 fetched with one bulk select. Each object runs in its own transaction. Its
 * semantic relations are read from its owner and its discipline is updated. A new relation list is
 * built and its type is changed. Relations pointing at it get a new target type, the owner is
 * optionally reset and the expression is written. Its relations are then deleted and recreated
 * before commit. A failing step aborts that object and logs it. The steps share static MigCommon
 * fields and the contextStarted flag kept by the three transaction helpers.
 */
import com.matrixone.jsystem.util.Sys;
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
import matrix.db.ErrorObject;
import matrix.db.MatrixWriter;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class emxConfigMigration_Effectivity_mxJPO {

	/**
	 * Created in mxMain; every other method writes through it, so mxMain must run first.
	 */
	public DataMigrationWriter writer;

	private static final String SR_REL_TYPE_AS_STRING_ = "VPLMrel/VPMSemanticRelation";
	private static final String SR_TargetTypes_ATTR = "VPLMatt/VPMSemanticRelation/V_TargetTypes";
	/**
	 * Value written into the target types attribute of each relation found pointing at a migrated
	 * effectivity.
	 */
	private static final String SRTARGET_NEWTYPE_FOR_EFF_STRING = "VPMCfgEffectivity/VPMCfgEffectivity";
	/**
	 * Compared with the effectivity's physical id to find the relations that point at it.
	 */
	private static final String  SR_TargetPID_SELECTABLE = "attribute[VPLMatt/VPMSemanticRelation/V_TargetPIDs]";
	private static final String MX_TargetTypeOF_FromSR_whr = "relationship[" + SR_REL_TYPE_AS_STRING_ + "]." + "attribute[" + SR_TargetTypes_ATTR +"]";

	/**
	 * True only while a transaction opened by startContext is pending; abortContext acts only when
	 * it is set, and commitContext clears it.
	 */
	private boolean contextStarted = false;

	public emxConfigMigration_Effectivity_mxJPO() {
	}
	public emxConfigMigration_Effectivity_mxJPO(Context context, String[] args) 	throws Exception	{
	}

	/**
	 * Needs the input path in args[0]; with no arguments the array access throws. Always returns
	 * 0, so failed objects show only in the log.
	 */
	public int mxMain(Context context, String[] args) throws Exception {
		writer = new DataMigrationWriter(new MatrixWriter(context));
		writer.writeln("emxConfigMigration_Effectivity_mxJPO.mxMain start");
		MigCommon.Ren_Migration = Boolean.valueOf(Sys.getEnvEx("CGE_MigRen"));
		MigCommon.Ren_Migration = true;
		// Tracing is on whenever the lookup returns any value; when off, most per-step exceptions
		// are not written to the log.
		MigCommon.TraceOn = null != Sys.getEnvEx("CGE_TraceOn");
		writer.writeln("Trace CGE: " + MigCommon.TraceOn);

		String fileName  = args[0];
		writer.writeln(" File name = " + fileName);
		ProcessDataFromFile(context,fileName);
		writer.writeln("emxConfigMigration_Effectivity_mxJPO.mxMain end");
		return 0;
	}


	/**
	 * Lines are not trimmed, so every line, blank ones included, is passed on as an object id. For
	 * 250 lines, batches of 100 and 100 run in the loop and the last 50 after it. The failed total
	 * is lines read minus successes, so 250 lines with 240 successes reports 10, which also counts
	 * objects never reached because a batch ended early.
	 */
	private void ProcessDataFromFile(Context context, String fileName)	throws FileNotFoundException, IOException, MatrixException 	{
		StringList  objBatchList=new StringList();
		StringList objectSelects = new StringList();
		objectSelects.add("id");
		objectSelects.add("type");
		objectSelects.add("name");
		objectSelects.add("revision");
		objectSelects.add("physicalid");
		// The owner id and physical id selected here are read later in this class; the path
		// selects travel with the object into the MigCommon and SemanticRelationMigration calls.
		objectSelects.add("to[VPLMrel/PLMConnection/V_Owner].from.id");
		objectSelects.add("attribute[VPLMatt/PLMEntity/workspaceid]");
		objectSelects.add("paths[SemanticRelation].path.element.physicalid");
		objectSelects.add("paths[SemanticRelation].path.attribute[AppIndex]");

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
			// Runs the partial final batch; an empty file runs no batch and reports zero successes
			// and zero failures.
			if(counter_batch!=0)
			{
				counter_success = counter_success+processBatchData(context,objBatchList,objectSelects);
				writer.writeln("migration of last " +counter_batch +" object completed ");
			}
			writer.writeln("\n\nSuccessfully migrated(total): " + counter_success+"    Failed: "+(counter_fullBatches*100+counter_batch-counter_success));
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}
	}



		/**
		 * Returns the number of objects migrated in this batch. An exception that escapes the
		 * per-object handler is logged with its detail, the transaction left open is rolled back,
		 * and the batch returns the count reached so far.
		 */
		private int processBatchData(Context context,StringList objBatchList, StringList objectSelects) throws IOException, MatrixException {
			FileWriter fileWriter = null;
			int counter = 0;
			int successCounter = 0;
			int failCounter = 0;
			try 	{
				String[] objIdArr = objBatchList.toArray(new String[objBatchList.size()] );
				// Opened before the bulk read so the read falls inside a transaction; the first
				// object then reuses it.
				startContext(context);
				BusinessObjectWithSelectList objectList = BusinessObject.getSelectBusinessObjectData(context, objIdArr, objectSelects);
				BusinessObjectWithSelectItr it = new  BusinessObjectWithSelectItr(objectList);
				while (it.next()) {
					// After the previous object committed or aborted no transaction is active, so
					// each object opens its own and its changes commit or roll back together.
					startContext(context);
					// Cleared so a message left by the previous object is not logged for this one;
					// the catch below fills ErrorMessage only when a callee left it unset.
					MigCommon.ErrorMessage = null;
					MigCommon.WarningMessage = null;

					BusinessObjectWithSelect boEff = it.obj();
					if(boEff == null)
					{
						// This throw is outside the per-object catch. It ends the whole batch, and
						// the outer catch rolls back the open transaction.
						throw(new Exception("Null object while processing batch."));
					}

					String objId = boEff.getSelectData("id");
					writer.writeln("\n Processing Effectivity "+ ++counter+" th object of nth batch"+" (ID: "+objId+")");
					try {
						BusinessObject NewEffBO = null;

						List objectListForNewSR = null;

						ErrorObject[][] moveOld2NewResult = null;
						try {
							// Navigation runs while the object still has its old type; each row of
							// the result stands for one semantic relation, so zero rows fails the
							// object below.
							moveOld2NewResult = SemanticRelationMigration.GetPointedElementsFromOwner(context,boEff);
						} catch (Exception e1) {
							if(MigCommon.TraceOn)writer.write(e1);
							throw(new Exception("Unable to navigate on object, check if all metadata files are available."));
						}

						try {
							// This update precedes the zero-row check, so a zero-row object has it
							// rolled back by the abort in the catch.
							MigCommon.updateDiscipline(context,boEff,"VPLMtyp/PLMCfgEffectivity","CfgEffectivity", writer);
						} catch (Exception e) {
							if(MigCommon.TraceOn)writer.write(e);
							throw(new Exception("Failed to update discipline of object."));
						}

						int rows = moveOld2NewResult.length;

						if(MigCommon.TraceOn)writer.writeln("This Effectivity has: "+rows + "SRs");


						if (rows == 0) 		{
							throw(new Exception("No pointed Object found"));
						}
						try {
							 // Built from the navigation result taken before the type change; a
							 // null list fails the object.
							 objectListForNewSR = MigCommon.getNewSRObjectList(context,moveOld2NewResult,null,boEff, writer);
							} catch (Exception e) {
								if(MigCommon.TraceOn)writer.write(e);
								throw(new Exception("Failed to convert effectivity (most likely missing revisions)"));
						}
						if(objectListForNewSR == null)
							{
							throw(new Exception("No relations found."));
					    	}
						if(MigCommon.TraceOn)writer.writeln("Change Type");

						try {
							// The returned object is used from here on for the expression and the
							// relation rewrite; boEff still holds the data selected before the
							// change.
							NewEffBO = MigCommon.changeType(context, boEff, "VPLMtyp/VPMCfgEffectivity", "VPLM_SMB_PORT_CX", writer);
							} catch (Exception e) {
								if(MigCommon.TraceOn)writer.write(e);
								throw(new Exception("Failed to change type of object."));
							}

						//Update SR attribute

						try {
							// The physical id comes from the data selected before the type change.
							updateTgtTypeForPointingSR(context, boEff.getSelectData("physicalid"));
							} catch (Exception e) {
								if(MigCommon.TraceOn)writer.write(e);
								throw(new Exception("Failed to update TargetTYpes for Pointing SRs."));
							}

						//if Activate and Deactivate data need to update attributes for parent ref
						if(MigCommon.IsActivateDeactivateData){
							updateAttributesForParentRef(context, boEff);
						}

						//Update V_Expression on new Effectivity
						if (MigCommon.BinaryExpression != null ) {
							AttributeType attributeType_Expression = new AttributeType("VPLMatt/VPMCfgCoreExpression/V_Expression");
							Attribute attribLi = new Attribute(attributeType_Expression, MigCommon.BinaryExpression);
							AttributeList attributeList = new AttributeList(1);
							attributeList.addElement(attribLi);
							NewEffBO.setAttributes(context, attributeList);
						}

						if(MigCommon.TraceOn)
						{
							if(NewEffBO==null) writer.write("boEff is NULL");
						}
						try {
							// The existing relations are deleted and then recreated from the list
							// built before the type change. Only when both succeed and the commit
							// ends does the object count as a success.
							SemanticRelationMigration.DeleteSRs(context, NewEffBO);
							} catch (Exception e) {
							if(MigCommon.TraceOn)writer.write(e);
							throw(new Exception("Failed to delete SRs of object."));
							}
						try {
							SemanticRelationMigration.CreateSRs(context, NewEffBO, objectListForNewSR);
							} catch (Exception e) {
							if(MigCommon.TraceOn)writer.write(e);
							throw(new Exception("Failed to update SRs of object."));
							}
					} catch(Exception e)
					{
						// Each step rethrows as a plain Exception with its own message.
						// ErrorMessage keeps a callee's message, else takes e.toString(), e.g.
						// "java.lang.Exception: Failed to change type of object.". The abort then
						// rolls back this object's changes when startContext opened the
						// transaction, and continue skips the commit.
						if(MigCommon.TraceOn)writer.writeln("Error while migrating object : "+objId);
						if(MigCommon.TraceOn)writer.write(e);
						if(MigCommon.ErrorMessage==null) MigCommon.ErrorMessage = e.toString();
							// logErrorObjects receives and returns the writer, so one log file
							// stays open across the batch and is closed when the batch ends.
							fileWriter = MigCommon.logErrorObjects(fileWriter,objId,"VPLMtyp/PLMCfgEffectivity",MigCommon.ErrorMessage);
						failCounter++;
						abortContext(context);
						continue;
					}
					commitContext(context);
					successCounter++;
				}


				writer.writeln("\n\nSuccessfully migrated fot this batch: " + successCounter+"    Failed: "+failCounter);
				if(failCounter!=0) writer.writeln("\n Please check UnMigratedObjects.log");
			}
			catch (MatrixException e) {
				// Reached for failures outside the per-object handler, such as the bulk fetch or a
				// null object; the Matrix case differs only in its log label.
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
				// Closes the error log even when the batch ended through an exception.
				if(null != fileWriter)	{
					fileWriter.flush();
					fileWriter.close();
				}
			}
			return 	successCounter;

	}

		/**
		 * Finds the owner by the id selected through the V_Owner relation and sets its
		 * V_hasConfigContext to FALSE and V_EffectivityKind to 0 in one write. It runs inside the
		 * object's transaction, so a later failing step rolls this back too; with no owner found
		 * nothing changes.
		 */
		private void updateAttributesForParentRef(Context context, BusinessObjectWithSelect boEff)throws Exception {
			String parentObjId = boEff.getSelectData("to[VPLMrel/PLMConnection/V_Owner].from.id");

			Query q = new Query();
			q.setWhereExpression("id == '" + parentObjId + "'");
			QueryIterator qItr = q.getIterator(context, (new StringList()), (short)1 );

			if (null != qItr && qItr.hasNext()) {
				if(MigCommon.TraceOn) writer.writeln("Owner of Effectivity found");
				BusinessObjectWithSelect parentObj = (BusinessObjectWithSelect) qItr.next();

				Attribute hasConfigContextVal = (Attribute)parentObj.getAttributeValues(context,"VPLMatt/PLMReference/V_hasConfigContext");
				Attribute effKindAttrVal = (Attribute)parentObj.getAttributeValues(context,"VPLMatt/PLMReference/V_EffectivityKind");

				hasConfigContextVal.setValue("FALSE");
				effKindAttrVal.setValue("0");

				AttributeList attributeList = new AttributeList();
				attributeList.addElement(hasConfigContextVal);
				attributeList.addElement(effKindAttrVal);

				parentObj.setAttributes(context, attributeList);

			}
			qItr.close();
		}
		/**
		 * Finds every semantic relation whose target PIDs attribute equals the given physical id
		 * and sets its target types attribute to SRTARGET_NEWTYPE_FOR_EFF_STRING. The one-element
		 * attribute list is built once and reused for each relation. With no match it only closes
		 * the iterator and the query.
		 */
		private void updateTgtTypeForPointingSR(Context context, String SrcPluid) throws  IOException, Exception {	
			
			//check for Pointing SR
			RelationshipQuery relationshipQuery = new RelationshipQuery();
			relationshipQuery.open(context);
			relationshipQuery.setRelationshipType(SR_REL_TYPE_AS_STRING_);
			String whereStr =SR_TargetPID_SELECTABLE + " == '"+SrcPluid + "'";			
			if(MigCommon.TraceOn)writer.writeln(whereStr);
			relationshipQuery.setWhereExpression(whereStr);	
			StringList returnSelects = new StringList();
			returnSelects.add("id");
			RelationshipQueryIterator relIt = relationshipQuery.getIterator(context,returnSelects,(short)100);
			
			if( null != relIt && relIt.hasNext()) {
				Attribute targetTypeAttr = new Attribute(new AttributeType(SR_TargetTypes_ATTR), SRTARGET_NEWTYPE_FOR_EFF_STRING);
				AttributeList attrList = new AttributeList();
				attrList.addElement(targetTypeAttr);	
				
				while(relIt.hasNext()) {						
					RelationshipWithSelect sr = relIt.next();					
					String pluid = sr.getSelectData("id");	
					if(MigCommon.TraceOn)writer.writeln(" ID of the pointing SR = "+pluid);					
					sr.setAttributeValues(context, attrList);
				}
				relIt.close();
				relationshipQuery.close(context);
			}else {
				if(null != relIt) relIt.close();				
				relationshipQuery.close(context);
				if(MigCommon.TraceOn)writer.writeln("No Pointing SRs for this Effectivity");
				return;
			}
		}

		/**
		 * Leaves an active transaction alone, so repeated calls never open a second one;
		 * contextStarted is set only when it opens one.
		 */
		private void startContext(Context context) throws MatrixException {
			if(!context.isTransactionActive()) {
				context.start(true, true, true);
				contextStarted = true;
			}
		}

		/**
		 * Aborts only a transaction this class opened; one opened elsewhere stays active.
		 */
		private void abortContext(Context context) throws MatrixException {
			if(contextStarted) {
				context.abort();
				contextStarted = false;
			}
		}

		/**
		 * Commits any active transaction, including one not opened here, and clears
		 * contextStarted.
		 */
		private void commitContext(Context context) throws MatrixException {
			if(context.isTransactionActive()) {
				context.commit();
				contextStarted = false;
			}
		}


	}
