/*
 * Reads Applicability object ids, one per line, from the job-list file named by args[0] and
 * migrates each object's expression attributes and semantic relations in batches of 100. mxMain
 * sets up the log writer, ProcessDataFromFile groups the lines into batches, and processBatchData
 * fetches each batch's select data in one call and then converts objects one by one through
 * MigCommon and SemanticRelationMigration. Each object runs in its own transaction, opened,
 * committed and rolled back through startContext, commitContext and abortContext, which share the
 * contextStarted flag. MigCommon's static fields carry trace mode, messages and converted
 * expressions between calls, so the message fields are reset before each object.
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

public class emxConfigMigration_Applicability_Branching_mxJPO 
{
	/**
	 * Log sink for every step; only mxMain creates it, so the other methods rely on mxMain having
	 * run first, and mxMain closes it when processing ends.
	 */
	public DataMigrationWriter writer = null;
    private static final String SR_REL_TYPE_AS_STRING_              = "VPLMrel/VPMSemanticRelation";
    private static final String SR_TargetTypes_ATTR                 = "VPLMatt/VPMSemanticRelation/V_TargetTypes";
    private static final String SRTARGET_NEWTYPE_FOR_EFF_STRING     = "VPMCfgEffectivity/VPMCfgEffectivity";
    private static final String SR_TargetPID_SELECTABLE             = "attribute[VPLMatt/VPMSemanticRelation/V_TargetPIDs]";
    private static final String MX_TargetTypeOF_FromSR_whr          = "relationship[" + SR_REL_TYPE_AS_STRING_ + "].attribute[" + SR_TargetTypes_ATTR + "]";
	
    /**
     * True only while a transaction opened by startContext is pending; abortContext rolls back
     * only when it is set, while commitContext checks the context itself instead.
     */
    private boolean contextStarted = false;    
    /**
     * Set only when mxMain gets exactly two arguments; while it stays null no
     * UnMigratedObjects.log is written and the log goes to a MatrixWriter on the context.
     */
    private String outfiledir=null;

	public emxConfigMigration_Applicability_Branching_mxJPO () {}

	public emxConfigMigration_Applicability_Branching_mxJPO (Context context, String[] args) throws Exception {
		// nothing to do
	}

	/**
	 * Entry point: args[0] is the job-list file and an optional args[1] is a directory that
	 * receives ApplicabilityMigration.log and UnMigratedObjects.log. Returns 0 when
	 * ProcessDataFromFile completes; its exceptions propagate after the finally block has flushed
	 * and closed the writer.
	 */
	public int mxMain(Context context, String[] args) throws Exception 
	{
		if (args.length ==2){
			// args[0] is the joblist processed
			// args[1] is the output path directory for log
			outfiledir=args[1];
			CGEMatrixWriter cgeMxWriter=new CGEMatrixWriter(context, outfiledir+"//ApplicabilityMigration.log");

			this.writer=new DataMigrationWriter(cgeMxWriter);
			this.writer.writeln(" Output Path directory = "+ outfiledir);
		}
		else{
			this.writer=new DataMigrationWriter(new MatrixWriter(context));
		}
		this.writer.writeln("emxConfigMigration_Applicability_Branching_mxJPO.mxMain start");
		// Trace mode is on whenever the CGE_TraceOn environment variable is present, whatever its
		// value; the flag is a static field of MigCommon.
		MigCommon.TraceOn = (null!= Sys.getEnvEx("CGE_TraceOn"));
		this.writer.writeln("Trace CGE: "+MigCommon.TraceOn);

		String sFileName=args[0];
		this.writer.writeln(" File name = "+sFileName);

		try {
			ProcessDataFromFile(context,sFileName);
			this.writer.writeln("emxConfigMigration_Applicability_Branching_mxJPO.mxMain end");
		} finally {
			this.writer.flush();
			this.writer.close();
		}
		return 0;
	}

	/**
	 * Reads the file line by line, hands each full group of 100 lines and then any remainder to
	 * processBatchData, and sums the migrated counts it returns.
	 */
	private void ProcessDataFromFile(Context context,String sFileName) throws FileNotFoundException, IOException, MatrixException
	{
    	String sline;

    	StringList busSelects;

    	StringList objL = new StringList();


        // Selectables fetched for every object in one server call per batch; the
        // paths[SemanticRelation] entries give the ids, types, roles and indices of the object's
        // current semantic relations, which reach the conversion through bws.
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
        busSelects.add("attribute[VPLMatt/VPMCfgConfiguration/V_VariantSelectionMode]");
        busSelects.add("attribute[VPLMatt/VPMCfgConfiguration/V_ApplyingView]");
        busSelects.add("attribute[VPLMatt/PLMEntity/V_discipline]");

        busSelects.add("paths[SemanticRelation].path.element.physicalid");
        busSelects.add("paths[SemanticRelation].path.element.logicalid");
        busSelects.add("paths[SemanticRelation].path.element.type");
        busSelects.add("paths[SemanticRelation].path.attribute[RoleSemantics]");
        busSelects.add("paths[SemanticRelation].path.attribute[AppIndex]");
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
             	// At 100 lines the batch is processed and a fresh list is started, so no batch
             	// exceeds 100 ids; the progress text counts lines read, not objects migrated.
             	if (iNbObjCur==100)
             	{
            		writer.writeln("migration of n = "+(iNbBat+1)+"th batch starting ");

             		int nbUpd = 	processBatchData(context, objL, busSelects);
             		objL = new StringList();
             		iNbBat++;
             		iNbObjTot += nbUpd;
                     writer.writeln("migration of "+ iNbBat*100 +" object completed , starting for next 100" );
             		iNbObjCur = 0;
             	}
         	}
     		// Remainder batch: with 250 lines, two full batches run in the loop and this call
     		// handles the last 50; an empty file skips it and reports a total of 0.
     		if (iNbObjCur!=0)
         	{
             	//Now we have the last batch to process
             	int nbUpd = 	processBatchData(context, objL, busSelects);
             	iNbObjTot += nbUpd;
                 writer.writeln("migration of last "+ iNbObjCur+" object completed " );
         	}
	    	// Lines read are iNbBat*100 + iNbObjCur (250 in the example), and Failed is that minus
	    	// the returned counts; objects skipped because no branching was needed are not
	    	// returned, so they appear here as failed.
	    	writer.writeln("\n\nSuccessfully migrated(total): " + iNbObjTot+ "    Failed: "+ (iNbBat * 100 + iNbObjCur - iNbObjTot) );
     		return;
    	}
    	catch (FileNotFoundException Exc)
    	{
        	// A missing file reaches mxMain before any batch runs.
        	throw (Exc);
    	}
    }

    /**
     * Returns successes plus Workspace objects, so those count as migrated in the total. Skipped
     * objects are not returned. An exception outside the per-object try is logged with its detail,
     * the open transaction is rolled back, and the counts reached so far are returned.
     */
    private int processBatchData(Context context, StringList objL, StringList busSelects) throws IOException, MatrixException 
    {
        // Manage the data and/or logs
    	FileWriter fOut=null;
    	// Reopened in append mode for every batch, so failures from all batches accumulate in one
    	// file; the finally block below closes it.
    	if (outfiledir!=null){
    	 fOut = new FileWriter (outfiledir+ "//" + "UnMigratedObjects.log",true); // append mode
    	}
    	int successObjects = 0;
        int unsucessObjects = 0;
        int diffObj =0;
        int skippedLSandUPRS = 0;
        try 
        {
        	String objects[] = objL.toArray(new String[objL.size()]);

        	// Opens the transaction used for the bulk select; the first object's startContext
        	// finds it active and reuses it, and later objects open their own after the previous
        	// commit or abort.
        	startContext(context);
        	BusinessObjectWithSelectList objWithSelectList = BusinessObject.getSelectBusinessObjectData(context, objects, busSelects);
        	BusinessObjectWithSelect bws = null;
        	BusinessObjectWithSelectItr objWSItr = new BusinessObjectWithSelectItr(objWithSelectList);
        	int currentIndex =0;
        	while(objWSItr.next()) 
        	{
        		// Start a transaction
        		startContext(context);
        		// Cleared per object so a message left by the previous object is not logged
        		// against this one.
        		MigCommon.ErrorMessage=null;
        		MigCommon.WarningMessage=null;
        		bws = objWSItr.obj();

        		String sAppId      = bws.getSelectData("id");
                String discipline = bws.getSelectData("attribute[VPLMatt/PLMEntity/V_discipline]");
                // ignore Workspace Not Editable for branching migration
        		writer.writeln ( "\n" +  " Processing Applicability " + ++currentIndex + " th object of nth batch" +" (ID: " +sAppId+")");
                // The discipline check happens before any conversion, so these objects are never
                // modified. The transaction opened for them is committed unchanged.
                if("CfgApplicability_Workspace".equals(discipline))
                {
                    writer.writeln("Workspace NE, not required to do Branching migration ");
                    commitContext(context);
                    diffObj++;
                    continue;
                }
        		try
        		{
                    List newSRObjectListAfterBranching = null;
                	try{
                        // Conversion for SRs source and Fill global variables SR[Source | Target | Id]Values
                        // to fill up New SR Target Ids and Types mapping
                		newSRObjectListAfterBranching = MigCommon.getNewSRObjectListAfterBranching(context,bws, writer);
                	}
                	catch(Exception e)
                	{
                		// The cause is written to the log here; the generic text below reaches
                		// UnMigratedObjects.log only if the conversion left no ErrorMessage.
                		writer.write(e);
                		throw(new Exception("Failed to convert Applicability (most likely missing revisions)"));
                	}               
                    // A null list means nothing to branch: the object stays untouched, its empty
                    // transaction is committed, and it counts as skipped.
                    if (newSRObjectListAfterBranching == null)
                    {
                    	writer.write("No need to migrate Applicability , skipped");
                        commitContext(context);
                    	skippedLSandUPRS++;
                        continue;
                    }
                    
            		// Only non-empty expression values, read from MigCommon's static fields after
            		// the conversion, are written; if both are empty no attribute update happens.
            		AttributeList aList = new AttributeList ();
                    
                    //Create attributes
                    if(MigCommon.BinaryExpression != null && MigCommon.BinaryExpression.length() != 0){
                        AttributeType    atT =  new AttributeType ("VPLMatt/VPMCfgCoreExpression/V_Expression");
                        Attribute att = new Attribute ( atT, MigCommon.BinaryExpression );
                        aList.addElement (att);                    	
                    }
                    if (MigCommon.CompiledBinaryExpression != null && MigCommon.CompiledBinaryExpression.length() != 0){
                        AttributeType    atT =  new AttributeType ("VPLMatt/VPMCfgApplicability/V_CompiledExpression");
                        Attribute att = new Attribute ( atT, MigCommon.CompiledBinaryExpression );
                        aList.addElement (att);   
                    }         
                    
                    //Update object                    
                    if(aList.size()!=0){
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
        			writer.writeln("Error while migrating object : " +sAppId);
        			writer.write(e);
        			// The failure is logged with the conversion's own ErrorMessage if one was set,
        			// else the exception text; the writer that logErrorObjects returns replaces
        			// fOut and is the one the finally block closes.
        			if (MigCommon.ErrorMessage==null){ MigCommon.ErrorMessage=e.toString();}
        			
        			
        			// Log the failed object id
        			fOut=MigCommon.logErrorObjects(fOut,  sAppId, "VPLMtyp/PLMCfgEffectivity", MigCommon.ErrorMessage);
        			abortContext(context); //unsucessObjects was already incremented above
        			// The rollback undoes this object's attribute and SR changes only; continue
        			// also skips the warning logging below.
        			continue;
        		}
        		//log the warning messages, if any
        	    if (MigCommon.WarningMessage!=null){
       				fOut=MigCommon.logErrorObjects(fOut,  sAppId, "VPLMtyp/PLMCfgEffectivity", MigCommon.WarningMessage);
        	    }
        	}

            writer.writeln("\n\nSuccessfully migrated: " + successObjects+ "    Failed: "+ unsucessObjects+"Skipped : "+ skippedLSandUPRS);
            writer.writeln("\nNumber of WSNE : "+diffObj);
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
        // Example: 100 ids with 90 successes, 5 Workspace objects, 3 skipped and 2 failures return
        // 95.
        return successObjects+diffObj;
    }

    /**
     * Starts a transaction only when none is active, so a second call reuses the open one and
     * leaves the flag as it was.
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
     * Rolls back only a transaction this class started; a transaction opened elsewhere stays
     * active.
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
     * Commits whatever transaction is active, even one this class did not start, and clears the
     * flag.
     */
    private void commitContext(Context context) throws MatrixException 
    {
        if (context.isTransactionActive())
        {
            context.commit();
            contextStarted = false;
        } 
    }
}
