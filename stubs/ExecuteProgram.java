// Stand-in for the host database server's "execute program <class> -method mxMain <args...>":
//   java ExecuteProgram <database file> <program class> [args...]
// opens the Context on the database file, builds the program with its (Context, String[])
// constructor, calls mxMain and exits with what it returns.
import java.util.Arrays;

import matrix.db.Context;

public class ExecuteProgram {
	public static void main(String[] args) throws Exception {
		Context context = new Context(args[0]);
		Class<?> program = Class.forName(args[1]);
		String[] programArgs = Arrays.copyOfRange(args, 2, args.length);
		Object instance = program.getConstructor(Context.class, String[].class).newInstance(context, programArgs);
		System.exit((Integer) program.getMethod("mxMain", Context.class, String[].class).invoke(instance, context, programArgs));
	}
}
