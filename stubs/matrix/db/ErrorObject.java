// Stand-in for the host database server's API: a value and the error met while getting it, if any.
package matrix.db;

public class ErrorObject {
	private final String value;
	private final String error;

	public ErrorObject(String value, String error) {
		this.value = value;
		this.error = error;
	}

	public String getValue() {
		return value;
	}

	/** The error message, or null when there was none. */
	public String getError() {
		return error;
	}
}
