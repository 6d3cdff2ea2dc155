// Stand-in for the host database server's API: only what the migration programs call.
package com.matrixone.jsystem.util;

public class Sys {
	/** The environment variable name, or null when it is not set. */
	public static String getEnvEx(String name) {
		return System.getenv(name);
	}
}
