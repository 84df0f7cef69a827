// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): answer to CommandGetInfo (id 10): position stack, current position and the program's source files.
package com.veryant.debugger.protocol;

import java.util.ArrayList;
import java.util.List;

public class ResponseGetInfo extends Response {
	private static final long serialVersionUID = 1L;

	private final String programName;
	private final ArrayList<Position> positionStack;
	private final Position currentPosition;
	private final ArrayList<String> fileNames;
	private final ArrayList<String> paragraphNames;

	public ResponseGetInfo(int returnCode, ServerStatus serverStatus, String programName,
			List<Position> positionStack, Position currentPosition, List<String> fileNames,
			List<String> paragraphNames) {
		super(MessageIds.RESP_GET_INFO, returnCode, serverStatus);
		this.programName = programName;
		this.positionStack = positionStack == null ? new ArrayList<>() : new ArrayList<>(positionStack);
		this.currentPosition = currentPosition;
		this.fileNames = fileNames == null ? new ArrayList<>() : new ArrayList<>(fileNames);
		this.paragraphNames = paragraphNames == null ? new ArrayList<>() : new ArrayList<>(paragraphNames);
	}

	/** PROGRAM-ID of the program described. */
	public String getProgramName() {
		return programName;
	}

	/** List of {@link Position}, outermost first, current last; never null. */
	public List<Position> getPositionStack() {
		return positionStack;
	}

	public Position getCurrentPosition() {
		return currentPosition;
	}

	/** Absolute paths (String); index = file index: 0 = main source, then COPY files. */
	public List<String> getFileNames() {
		return fileNames;
	}

	/** Paragraph names (String) in source order. */
	public List<String> getParagraphNames() {
		return paragraphNames;
	}
}
