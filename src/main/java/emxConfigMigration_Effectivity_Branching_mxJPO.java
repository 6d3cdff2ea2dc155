/*
 * Reads Effectivity object ids, one per line, from the job-list file in args[0] and migrates each
 * object's expression attribute and semantic relations in batches of 100. mxMain sets up a log
 * named after the input file, ProcessDataFromFile batches the lines, and processBatchData fetches
 * each batch in one select call and converts objects one by one through MigCommon and
 * SemanticRelationMigration. Each object gets its own transaction, managed by startContext,
 * commitContext and abortContext through the shared contextStarted flag. MigCommon's static fields
 * carry trace mode, messages and the converted expression between calls.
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

public class emxConfigMigration_Effectivity_Branching_mxJPO
{
	public DataMigrationWriter writer = null;
	private static final String SR_REL_TYPE_AS_STRING_              = "VPLMrel/VPMSemanticRelation";
	private static final String SR_TargetTypes_ATTR                 = "VPLMatt/VPMSemanticRelation/V_TargetTypes";
	private static final String SRTARGET_NEWTYPE_FOR_EFF_STRING     = "VPMCfgEffectivity/VPMCfgEffectivity";
	private static final String SR_TargetPID_SELECTABLE             = "attribute[VPLMatt/VPMSemanticRelation/V_TargetPIDs]";
	private static final String MX_TargetTypeOF_FromSR_whr          = "relationship[" + SR_REL_TYPE_AS_STRING_ + "].attribute[" + SR_TargetTypes_ATTR + "]";
	
	/**
	 * True only while a transaction opened by startContext is pending; abortContext acts only when
	 * it is set.
	 */
	private boolean contextStarted = false;    
	/**
	 * Null unless exactly two arguments are given; it then holds both the run log and
	 * UnMigratedObjects.log.
	 */
	private String outfiledir=null;

	public emxConfigMigration_Effectivity_Branching_mxJPO () {}

	public emxConfigMigration_Effectivity_Branching_mxJPO (Context context, String[] args) throws Exception {
		// nothing to do
	}

	/**
	 * Returns 1 without logging when no argument is given, otherwise 0 once ProcessDataFromFile
	 * completes; exceptions propagate after the writer is flushed and closed.
	 */
	public int mxMain(Context context, String[] args) throws Exception 
	{
		if (args.length <1){
			return 1;
		}
		String sFileName=args[0];
		if (args.length ==2){
			// args[0] is the joblist processed
			// args[1] is the output path directory for log
			outfiledir=args[1];
			// The log name is args[0] with the first EffIdsAt and then the first txt replaced, so
			// EffIdsAt3.txt becomes EffLog3.log; the whole args[0] string is used, so any
			// directory part in it follows outfiledir in the path.
			String logfilename=sFileName.replaceFirst("EffIdsAt", "EffLog");
			logfilename=logfilename.replaceFirst("txt", "log");
			CGEMatrixWriter cgeMxWriter=new CGEMatrixWriter(context,outfiledir+ "//" + logfilename );
			
			this.writer=new DataMigrationWriter(cgeMxWriter);
			this.writer.writeln(" Output Path directory = "+ outfiledir);
		}
		else{
			 this.writer=new DataMigrationWriter(new MatrixWriter(context));
		}
		this.writer.writeln("emxConfigMigration_Effectivity_mxJPO.mxMain start");
		// Trace is on whenever CGE_TraceOn is set to any value.
		MigCommon.TraceOn = (null!= Sys.getEnvEx("CGE_TraceOn"));
		this.writer.writeln("Trace CGE: "+MigCommon.TraceOn);
		this.writer.writeln(" File name = "+sFileName);
		
		try {
			ProcessDataFromFile(context,sFileName);
			this.writer.writeln("emxConfigMigration_Effectivity_Branching_mxJPO.mxMain end");
		} finally {
			this.writer.flush();
			this.writer.close();
		}
		return 0;
	}

	private void ProcessDataFromFile(Context context,String sFileName) throws FileNotFoundException, IOException, MatrixException
	{
		String sline;
		StringList busSelects;
		StringList objL = new StringList();


		// One select call per batch fetches these; the paths[SemanticRelation] entries describe
		// the object's current SRs that the conversion receives through bws.
		busSelects = new StringList(10);
		busSelects.add("id");
		busSelects.add("type");
		busSelects.add("name");
		busSelects.add("vault");
		busSelects.add("revision");
		busSelects.add("physicalid");
		busSelects.add("logicalid");
		busSelects.add("majorid");
		busSelects.add("attribute[VPLMatt/VPMCfgCoreExpression/V_Expression]");

		busSelects.add("paths[SemanticRelation].path.element.physicalid");
		busSelects.add("paths[SemanticRelation].path.element.logicalid");
		busSelects.add("paths[SemanticRelation].path.element.type");
		busSelects.add("paths[SemanticRelation].path.attribute[RoleSemantics]");
		busSelects.add("paths[SemanticRelation].path.attribute[AppIndex]");
		busSelects.add("attribute[VPLMatt/PLMEntity/workspaceid]");
		busSelects.add("to[VPLMrel/PLMConnection/V_Owner].from.id");
		File objFile = new File(sFileName);
		try (BufferedReader filIn = new BufferedReader(new FileReader(objFile)))
		{
			int iNbObjCur = 0;
			int iNbObjTot = 0;
			int iNbBat = 0;
			while ((sline = filIn.readLine())!= null)
			{
				iNbObjCur++;
				objL.add(sline);
				// Batches hold at most 100 ids; the progress line counts lines read, not objects
				// migrated.
				if (iNbObjCur==100)
				{
					writer.writeln("migration of n = "+(iNbBat+1)+"th batch starting ");

					int nbUpd =     processBatchData(context, objL, busSelects);
					objL = new StringList();
					iNbBat++;
					iNbObjTot += nbUpd;
					writer.writeln("migration of "+ iNbBat*100 +" object completed , starting for next 100" );
					iNbObjCur = 0;
				}
			}
			// With 230 lines, two full batches run in the loop and this call handles the last 30.
			if (iNbObjCur!=0)
			{
				//Now we have the last batch to process
				int nbUpd =     processBatchData(context, objL, busSelects);
				iNbObjTot += nbUpd;
				writer.writeln("migration of last "+ iNbObjCur+" object completed " );
			}
			// Failed is lines read minus successes, so skipped objects are included in it: 230
			// lines with 200 successes and 10 skipped report Failed 30.
			writer.writeln("\n\nSuccessfully migrated(total): " + iNbObjTot+ "    Failed: "+ (iNbBat * 100 + iNbObjCur - iNbObjTot) );
			return;
		}
		catch (FileNotFoundException Exc)
		{
			throw (Exc);
		}
	}

	/**
	 * Returns only the success count. Per-object errors are caught and logged, but an error
	 * outside that per-object try ends the batch early: it is logged with its detail and the
	 * open transaction is rolled back.
	 */
	private int processBatchData(Context context, StringList objL, StringList busSelects) throws IOException, MatrixException 
	{
		// Manage the data and/or logs
		FileWriter fOut=null;
		if (outfiledir!=null){
			// Reopened in append mode for every batch so failures accumulate in one file; the
			// finally block closes it.
			fOut = new FileWriter (outfiledir+ "//" + "UnMigratedObjects.log",true ); // append mode
		}
		int successObjects = 0;
		int unsucessObjects = 0;
		int skippedLSandUPRS = 0;
		
		try 
		{
			String objects[] = objL.toArray(new String[objL.size()]);

			// Opens the transaction for the bulk select; the first object's startContext reuses
			// it, and later objects open their own after the previous commit or abort.
			startContext(context);
			BusinessObjectWithSelectList objWithSelectList = BusinessObject.getSelectBusinessObjectData(context, objects, busSelects);
			BusinessObjectWithSelect bws = null;
			BusinessObjectWithSelectItr objWSItr = new BusinessObjectWithSelectItr(objWithSelectList);
			int currentIndex =0;
			while(objWSItr.next())
			{
				// Start a transaction
				startContext(context);
				// Cleared per object so a message from the previous object is not logged against
				// this one.
				MigCommon.ErrorMessage=null;
				MigCommon.WarningMessage=null;
				bws = objWSItr.obj();

    			// A null entry aborts the whole remaining batch through the outer catch, which
    			// rolls back the current transaction.
    			if (bws==null){
    				throw(new Exception("Null object while processing batch."));   				
    			}
				String sEffId = bws.getSelectData("id");

				writer.writeln ( "\n" +  " Processing Effectivity " + ++currentIndex + " th object of nth batch" +" (ID: " +sEffId+")");
				
				try
					{
						List newSRObjectListAfterBranching = null;
						// Conversion for SRs source and Fill global variables SR[Source | Target | Id]Values
						// to fill up New SR Target Ids and Types mapping
						try{
							newSRObjectListAfterBranching = MigCommon.getNewSRObjectListAfterBranching(context,bws, writer );
						}
						catch(Exception e)
						{
							// The cause is logged here; the generic text reaches
							// UnMigratedObjects.log only if the conversion set no ErrorMessage.
							writer.write(e);
							throw(new Exception("Failed to convert effectivity "));
						}
						
						// Null means no branching is needed: the object is left unchanged, its
						// transaction is committed, and it counts as skipped, not in the returned
						// total.
						if (newSRObjectListAfterBranching == null)
						{
							writer.write("No need to migrate Effectivity ");
							commitContext(context);
							skippedLSandUPRS++;
							continue;
						}
				    	
						//Update Expression
				    	if(MigCommon.BinaryExpression != null && MigCommon.BinaryExpression.length() != 0)
				    	{
    		                AttributeType    atT =  new AttributeType ("VPLMatt/VPMCfgCoreExpression/V_Expression");
    		                Attribute att = new Attribute ( atT, MigCommon.BinaryExpression );
    		                AttributeList aList = new AttributeList (1);
    		                aList.addElement (att);
    		                
    		                // set the attribute
    		                bws.setAttributes(context, aList);
				    	}

						//*********************
						//Part for creating SRs
						//*********************
						if(newSRObjectListAfterBranching.size() != 0)
						{
		                	writer.write ( "Updating SRs ");
	                    	try{
			                    SemanticRelationMigration.DeleteSRs(context, bws);
			                    SemanticRelationMigration.CreateSRs(context, bws, newSRObjectListAfterBranching);
	                    	}
	                    	catch (Exception e){
	                    		writer.write(e);
	                    		throw(new Exception("Failed to update SRs of object."));
	                    	}
						}

						commitContext(context);
						++successObjects;
					}
					
				catch(Exception e)
				{
					unsucessObjects++;
					writer.writeln("Error while migrating object : " + sEffId);
					writer.write(e);
        			if (MigCommon.ErrorMessage==null){ MigCommon.ErrorMessage=e.toString();}

					// Log the failed object id
       				fOut=MigCommon.logErrorObjects(fOut,  sEffId, "VPLMtyp/PLMCfgEffectivity", MigCommon.ErrorMessage);
        			// After the rollback the loop moves straight to the next object; no warning
        			// logging happens in this job.
        			abortContext(context);
				}
			}

			writer.writeln("\n\nSuccessfully migrated fot this batch: " + successObjects+ "    Failed: "+ unsucessObjects+"Skipped : "+skippedLSandUPRS); 
			if (unsucessObjects!=0){
				writer.writeln ( "\n Please check UnMigratedObjects.log");
			} 
		}
		catch (MatrixException e)
		{
			writer.writeln ( " MatrixException found ");
			writer.write(e);
			abortContext(context);
		}
		catch (Exception e)
		{
			writer.writeln ( " Exception found ");
			writer.write(e);
			abortContext(context);
		}
		finally
		{
            if(fOut!=null){
            	fOut.flush();
            	fOut.close();
            }
		}
		// Example: 100 ids with 97 successes, 2 skipped and 1 failure return 97; after an outer
		// failure the successes counted so far are returned.
		return successObjects;
	}

	/**
	 * Starts a transaction only when none is active, so a repeated call reuses the open one.
	 */
	private void startContext(Context context) throws MatrixException 
	{
		if (!context.isTransactionActive() )
		{
			context.start(true, true, true);
			contextStarted = true;
		}

	}

	/**
	 * Rolls back only a transaction this class started.
	 */
	private void abortContext(Context context) throws MatrixException 
	{
		if (contextStarted)
		{
			context.abort();
			contextStarted = false;
		} 
	}

	/**
	 * Commits any active transaction, even one this class did not start, and clears the flag.
	 */
	private void commitContext(Context context) throws MatrixException
	{
		if (context.isTransactionActive() )
		{
			context.commit();
			contextStarted = false;
		} 
	}
}
