// Stand-in for the outside COBOL runtime (com.veryant.obvivex.rts): receives the debug hooks of programs
// compiled with -d or -dx.
package com.veryant.obvivex.rts;

/** Receives the debug events of programs compiled with -d or -dx (see {@link Debug}). */
public interface DebugListener {
	/**
	 * Called before each statement; line is 1-based in the file p.getFileNames()[fileIndex]. False skips
	 * the statement (only a statement of a paragraph itself, not one inside another, is skipped).
	 */
	boolean statement(CobolProgram p, int fileIndex, int line);

	/** Called before a PERFORMed paragraph runs. */
	void enterParagraph(CobolProgram p, String name);

	/** Called after a PERFORMed paragraph has run. */
	void exitParagraph(CobolProgram p, String name);

	void enterProgram(CobolProgram p);

	void exitProgram(CobolProgram p);
}
