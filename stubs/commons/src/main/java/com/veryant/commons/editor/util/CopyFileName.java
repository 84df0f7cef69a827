// Stand-in for the outside editor toolkit (com.veryant.commons.editor): one COPY statement of a compiled source.
package com.veryant.commons.editor.util;

/** A COPY file used by a source: its path, the 1-based line of the COPY statement and the file holding it. */
public class CopyFileName {

	private final String copy;
	private final int lineNumber;
	private final String parentFile;

	public CopyFileName(String copy, int lineNumber, String parentFile) {
		this.copy = copy;
		this.lineNumber = lineNumber;
		this.parentFile = parentFile;
	}

	/** Path of the COPY file. */
	public String getCopy() {
		return copy;
	}

	/** 1-based line of the COPY statement in {@link #getParentFile()}. */
	public int getLineNumber() {
		return lineNumber;
	}

	/** Path of the file holding the COPY statement. */
	public String getParentFile() {
		return parentFile;
	}

	@Override
	public String toString() {
		return copy + " (" + parentFile + ":" + lineNumber + ")";
	}
}
