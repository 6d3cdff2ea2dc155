// Stand-in for the host database server's API: a writer onto the session's output, here standard
// output. Its close only flushes.
package matrix.db;

import java.io.Writer;

public class MatrixWriter extends Writer {
	public MatrixWriter(Context context) {
	}

	@Override
	public void write(char[] buffer, int offset, int length) {
		System.out.print(new String(buffer, offset, length));
	}

	@Override
	public void flush() {
		System.out.flush();
	}

	@Override
	public void close() {
		flush();
	}
}
