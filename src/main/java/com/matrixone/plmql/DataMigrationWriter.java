package com.matrixone.plmql;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Log of a migration run. Each write is flushed at once, so the log is complete whenever the run
 * stops, even when a program never flushes it.
 */
public class DataMigrationWriter {

	private final Writer out;

	/** @param out where the log goes; null for standard output */
	public DataMigrationWriter(Writer out) {
		// With null, closing this writer also closes System.out, because OutputStreamWriter.close
		// closes the stream under it.
		this.out = (out != null) ? out : new OutputStreamWriter(System.out);
	}

	public void write(String text) throws IOException {
		out.write(text);
		out.flush();
	}

	public void writeln(String text) throws IOException {
		// Goes through write, so the line and its separator are flushed together.
		write(text + System.lineSeparator());
	}

	/** Writes the exception's stack trace. */
	public void write(Exception exception) throws IOException {
		StringWriter trace = new StringWriter();
		// PrintWriter(Writer) adds no buffer, so the trace is in the StringWriter without a flush.
		exception.printStackTrace(new PrintWriter(trace));
		write(trace.toString());
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}
