// Stand-in for the host database server's API (matrix.util): only what the migration programs call.
package matrix.util;

public class MatrixException extends Exception {
	public MatrixException(String message) {
		super(message);
	}
}
