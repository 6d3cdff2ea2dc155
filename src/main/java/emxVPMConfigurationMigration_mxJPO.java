/*
 * Parses the -scan, -migrate and -help options into static fields and, unless help was requested,
 * echoes every argument to the log; mxMain always returns 0.
 */
import com.matrixone.plmql.DataMigrationWriter;

import java.io.IOException;

import matrix.db.Context;

public class emxVPMConfigurationMigration_mxJPO 
{
	/**
	 * Static, so once set by one call they stay true for later calls through this class; nothing
	 * here resets them.
	 */
	private static boolean migrate = false;
	private static boolean scan = false;
	
	private static DataMigrationWriter writer = null;

	public emxVPMConfigurationMigration_mxJPO()  {
	}

	public emxVPMConfigurationMigration_mxJPO(Context context, String[] args) throws Exception 	{
	}

	/**
	 * 	Parse the command line options and display the syntax help when requested
	 * 
	 * 	@param	args		Command line arguments
	 * 	@return	false if help was requested
	 */
	private static boolean validateArguments(String[] args) throws IOException {
		boolean valid = true;

		//	Check arguments
		for (int i=0; i<args.length; i++) {
			// A mode option counts only when another non-null argument follows it: {"-migrate"}
			// alone leaves migrate false, while {"-migrate", "x"} sets it.
			if ((i+1 < args.length) && (null != args[i+1])) {
				//	Check mode options
				if (args[i].equals("-migrate"))          {	migrate = true;				}
				if (args[i].equals("-scan"))        	 {	scan = true;				}				
			}

			//	Syntax help
            if (args[i].equals("-h")) 		{	valid = false;	            }
            if (args[i].equals("-help")) 	{	valid = false;	            }
		}

		//	Check argument configuration
		if ((args.length==0) || (false==valid)) {
			printHelp();
		}

		return	valid;
	}

	//	Display syntax
	private static void printHelp() throws IOException {
		writer.write("\n\n***********************************   VPM Configuration Data Migration Tool - HELP   *********************************");
		writer.write("\n\t-scan\t:  to check data and detect potential structures to fix manually");
		writer.write("\n\t-migrate\t: to perform the migration");
		writer.write("\n***********************************************************************************************************************\n\n\n");
	}




	public int mxMain(Context context, String[] args) throws Exception {
		// Must be assigned before validateArguments, since printHelp writes through this static
		// field.
		writer = new DataMigrationWriter(null);
		if (validateArguments(args)) {
			writer.write("DataMigration: Arguments number: <" + args.length + ">\n");
			for(int i=0; i<args.length; i++) { writer.write("\tDataMigration:   Argument[" + i + "] : <" + args[i] + ">\n"); }
		}
		return 0;
	}

}
