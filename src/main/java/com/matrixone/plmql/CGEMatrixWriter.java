package com.matrixone.plmql;

import java.io.FileWriter;
import java.io.IOException;

import matrix.db.Context;

/** A log writer onto a new file at the given path. */
public class CGEMatrixWriter extends FileWriter {

	/**
	 * The context argument is not read by this constructor.
	 */
	public CGEMatrixWriter(Context context, String path) throws IOException {
		// FileWriter(String) truncates any file already at the path rather than appending to it.
		super(path);
	}
}
