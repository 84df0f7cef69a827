// Stand-in for the outside COBOL runtime (com.veryant.obvivex.rts): transfer of control to a paragraph.
package com.veryant.obvivex.rts;

/**
 * Thrown by GO TO, or by {@link DebugListener#statement} to jump to the start of a paragraph. The
 * paragraph driver inside {@link CobolProgram#execute()} catches it and continues with that paragraph,
 * falling through the following ones.
 */
public class GoTo extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int paragraphIndex;

	public GoTo(int paragraphIndex) {
		super(null, null, false, false);
		this.paragraphIndex = paragraphIndex;
	}

	/**
	 * Index into {@link CobolProgram#getParagraphNames()}; the generated driver also accepts -1, the
	 * statements between the PROCEDURE DIVISION header and the first paragraph.
	 */
	public int getParagraphIndex() {
		return paragraphIndex;
	}
}
