// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): one place in a COBOL program.
package com.veryant.debugger.protocol;

import java.io.Serializable;

public class Position implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String programName;
	private final String paragraphName;
	private final int fileIndex;
	private final int lineNumber;
	private final String fileName;

	public Position(String programName, String paragraphName, int fileIndex, int lineNumber, String fileName) {
		this.programName = programName;
		this.paragraphName = paragraphName;
		this.fileIndex = fileIndex;
		this.lineNumber = lineNumber;
		this.fileName = fileName;
	}

	/** PROGRAM-ID, upper case. */
	public String getProgramName() {
		return programName;
	}

	/** Paragraph the position is in, or null (for example before the first paragraph). */
	public String getParagraphName() {
		return paragraphName;
	}

	/** Index into the program's file list (0 = main source, then COPY files). */
	public int getFileIndex() {
		return fileIndex;
	}

	/** 1-based line in that file. */
	public int getLineNumber() {
		return lineNumber;
	}

	/** Absolute path of the source file, or null if unknown. */
	public String getFileName() {
		return fileName;
	}

	@Override
	public String toString() {
		String base = fileName;
		if (base != null) {
			int i = Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\'));
			base = base.substring(i + 1);
		}
		return programName + (paragraphName != null ? "." + paragraphName : "") + " (" + base + ":" + lineNumber + ")";
	}
}
