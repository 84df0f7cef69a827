// Stand-in for the outside COBOL runtime (com.veryant.obvivex.rts): static debug hooks called by programs
// compiled with -d or -dx.
package com.veryant.obvivex.rts;

/** Static hooks the generated code calls only when compiled with -d or -dx. */
public final class Debug {
	/** Set by the debug server; null means the hooks do nothing. */
	public static volatile DebugListener listener;

	private Debug() {
	}

	/** False when the statement is to be skipped (a jump to a later statement of its paragraph). */
	public static boolean statement(CobolProgram p, int fileIndex, int line) {
		DebugListener l = listener;
		return l == null || l.statement(p, fileIndex, line);
	}

	public static void enterParagraph(CobolProgram p, String name) {
		DebugListener l = listener;
		if (l != null)
			l.enterParagraph(p, name);
	}

	public static void exitParagraph(CobolProgram p, String name) {
		DebugListener l = listener;
		if (l != null)
			l.exitParagraph(p, name);
	}

	public static void enterProgram(CobolProgram p) {
		DebugListener l = listener;
		if (l != null)
			l.enterProgram(p);
	}

	public static void exitProgram(CobolProgram p) {
		DebugListener l = listener;
		if (l != null)
			l.exitProgram(p);
	}
}
