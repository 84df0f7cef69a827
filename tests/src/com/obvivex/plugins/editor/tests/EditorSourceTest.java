/*
 * Exercises the COBOL editor's source actions and key handling end to end. Each test writes a file
 * into a test project, opens it, places the caret or a selection in the viewer, then runs a menu
 * or toolbar action or sends key events to the text widget, and compares the document text
 * afterwards. Every test goes through open, which replaces the shared editor and doc fields, so
 * later assertions read the editor opened last. Auto-build is off for the whole class, and all
 * editors are closed without saving after each test so the next one starts fresh.
 */
package com.obvivex.plugins.editor.tests;

import static org.junit.Assert.*;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.actions.ToggleCommentAction;

/**
 * Source editing actions: toggle comment per format, case changes, correct indentation, smart
 * typing (tab stops, END-x alignment, shift left) and expand tabs.
 */
public class EditorSourceTest
{
	/**
	 * Holds what TestUtil.autoBuild(false) returned before the class ran; restoreAutoBuild passes
	 * it back.
	 */
	private static boolean autoBuild;

	/**
	 * Replaced on every call to open; doc is the viewer's own document, so edits made by actions
	 * show up directly in doc.get().
	 */
	private ObvivexEditor editor;
	private IDocument doc;

	@BeforeClass
	public static void noAutoBuild() throws Exception
	{
		autoBuild = TestUtil.autoBuild(false);
	}

	@AfterClass
	public static void restoreAutoBuild() throws Exception
	{
		// IProject.delete(true, true, null) also removes the projects' content on disk, so a later
		// run starts from empty projects.
		org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getProject("EditSource").delete(true, true, null);
		org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getProject("EditSourcePlain").delete(true, true, null);
		TestUtil.autoBuild(autoBuild);
	}

	@After
	public void close()
	{
		// Passing false discards unsaved changes, so a dirty editor never raises a save prompt
		// between tests.
		TestUtil.page().closeAllEditors(false);
	}

	@Test
	public void toggleCommentInAnsiTerminalAndDefaultFormat() throws Exception
	{
		String src = "       MOVE 1 TO A.\n       DISPLAY A.\n";
		open(TestUtil.cobolProject("EditSource").getFile("source/comment.cbl"), src);
		IAction toggle = menuAction("com.obvivex.plugins.editor.actions.ToggleCommentAction.editor");
		// The first line is 20 characters with its newline, so offset 3 plus length 20 ends inside
		// the second line and both lines toggle; in the default format the '*' replaces the
		// seventh column, the last indentation space.
		editor.getViewer().setSelectedRange(3, 20);
		toggle.run();
		assertEquals("      *MOVE 1 TO A.\n      *DISPLAY A.\n", doc.get());
		// The selection is set again before the second run so the same two lines toggle back to
		// the original text.
		editor.getViewer().setSelectedRange(3, 20);
		toggle.run();
		assertEquals(src, doc.get());
		// "*>" is removed outright: six spaces plus the one space after the marker leave seven
		// spaces before "note".
		doc.set("      *> note\n");
		editor.getViewer().setSelectedRange(0, 0);
		toggle.run();
		assertEquals("an inline comment loses its whole marker", "       note\n", doc.get());
		doc.set(src);

		// In terminal format an empty selection toggles only the caret's line, and "*>" goes in
		// front of column 1 without touching the indentation.
		editor.setSourceFormatTerminal();
		editor.getViewer().setSelectedRange(doc.getLineOffset(1) + 2, 0);
		toggle.run();
		assertEquals("the caret line only", "       MOVE 1 TO A.\n*>       DISPLAY A.\n", doc.get());
		toggle.run();
		assertEquals(src, doc.get());
		// The last line has no line end; the caret sits at the very end of the document.
		doc.set("       MOVE 1 TO A.\n       DISPLAY A.");
		editor.getViewer().setSelectedRange(doc.getLength(), 0);
		toggle.run();
		assertEquals("no line end added after the last line", "       MOVE 1 TO A.\n*>       DISPLAY A.", doc.get());

		// A plain project's file opens with format 0, where "*>" goes before the first non-blank
		// character; this time the action is taken from the editor toolbar instead of the menu.
		open(TestUtil.plainProject("EditSourcePlain").getFile("comment.cbl"), src);
		assertEquals(0, editor.getFormat());
		IAction toolbar = null;
		// If several toolbar items hold a ToggleCommentAction, the last one found is used.
		for (IContributionItem item : editor.getEditorSite().getActionBars().getToolBarManager().getItems())
			if (item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction() instanceof ToggleCommentAction)
				toolbar = ((ActionContributionItem) item).getAction();
		assertNotNull("toggle comment button on the editor toolbar", toolbar);
		editor.getViewer().setSelectedRange(2, 0);
		toolbar.run();
		assertEquals("       *>MOVE 1 TO A.\n       DISPLAY A.\n", doc.get());
		toolbar.run();
		assertEquals(src, doc.get());
	}

	@Test
	public void caseActionsChangeTheSelectionInOneUndoStep() throws Exception
	{
		open(TestUtil.cobolProject("EditSource").getFile("source/case.cbl"), "       move ws-a to ws-b.\n");
		// Offset 7 with length 17 covers exactly "move ws-a to ws-b", leaving the indentation and
		// the period outside the selection.
		editor.getViewer().setSelectedRange(7, 17);
		menuAction("com.obvivex.plugins.editor.actions.CapitalizeAction.editor").run();
		// Capitalizing also upper-cases the letter after a hyphen, as "Ws-A" shows.
		assertEquals("       Move Ws-A To Ws-B.\n", doc.get());
		editor.getViewer().setSelectedRange(7, 17);
		menuAction("com.obvivex.plugins.editor.actions.UpperCaseAction.editor").run();
		assertEquals("       MOVE WS-A TO WS-B.\n", doc.get());
		editor.getViewer().setSelectedRange(7, 17);
		menuAction("com.obvivex.plugins.editor.actions.LowerCaseAction.editor").run();
		assertEquals("       move ws-a to ws-b.\n", doc.get());
		// A single undo brings back the upper-case text, so the whole lower-case change was one
		// undo step.
		editor.getAction(ITextEditorActionConstants.UNDO).run();
		assertEquals("       MOVE WS-A TO WS-B.\n", doc.get());

		editor.getViewer().setSelectedRange(9, 0);
		menuAction("com.obvivex.plugins.editor.actions.LowerCaseAction.editor").run();
		assertEquals("no selection, no change", "       MOVE WS-A TO WS-B.\n", doc.get());
	}

	@Test
	public void correctIndentationNestsStatements() throws Exception
	{
		open(TestUtil.cobolProject("EditSource").getFile("source/indent.cbl"),
			"       PROCEDURE DIVISION.\n       MAIN.\n       IF A = 1\n       MOVE 1 TO B\n       END-IF.\n");
		// The selection runs from the start of the IF line to 3 characters into the END-IF line,
		// still within its indentation, so three lines are re-indented.
		editor.getViewer().setSelectedRange(doc.getLineOffset(2), doc.getLineOffset(4) + 3 - doc.getLineOffset(2));
		menuAction("com.obvivex.plugins.editor.actions.CorrectIndentationAction.editor").run();
		// IF and END-IF move to 11 spaces, and the nested MOVE gets two more.
		assertEquals("       PROCEDURE DIVISION.\n       MAIN.\n           IF A = 1\n             MOVE 1 TO B\n"
			+ "           END-IF.\n", doc.get());
	}

	@Test
	public void tabStopsEndAlignmentShiftLeftAndExpandTabs() throws Exception
	{
		open(TestUtil.cobolProject("EditSource").getFile("source/typing.cbl"),
			"\n           IF A = 1\n               MOVE 1 TO B\n               \n           MOVE 2 TO B\n\tX\n");
		StyledText text = editor.getViewer().getTextWidget();
		// The caret starts on the empty first line; getLineLength minus 1 below drops the newline.
		text.setCaretOffset(0);
		type('\t');
		assertEquals("ANSI tab stop at column 8", "       ", doc.get(0, doc.getLineLength(0) - 1));
		type('\t');
		// The second tab adds four more spaces, 11 in all, so the next character lands at column
		// 12.
		assertEquals("next stop at column 12", 11, doc.getLineLength(0) - 1);

		text.setCaretOffset(doc.getLineOffset(3) + 15);
		for (char c : "END-IF".toCharArray())
			type(c);
		assertEquals("END-IF under its IF", "           END-IF", doc.get(doc.getLineOffset(3), doc.getLineLength(3) - 1));

		// Offset 11 is the first non-blank on the MOVE line; the Shift+Tab key-down moves the
		// statement back from 11 spaces to 7.
		text.setCaretOffset(doc.getLineOffset(4) + 11);
		Event e = new Event();
		e.keyCode = SWT.TAB;
		e.character = '\t';
		e.stateMask = SWT.SHIFT;
		text.notifyListeners(SWT.KeyDown, e);
		assertEquals("Shift+Tab back to the stop at column 8", "       MOVE 2 TO B",
			doc.get(doc.getLineOffset(4), doc.getLineLength(4) - 1));

		// Expand tabs is taken from the editor's action registry by id, not from the menu; here
		// the tab before X becomes two spaces.
		editor.getAction("com.obvivex.plugins.editor.actions.ExpandTabsToSpacesAction").run();
		assertEquals("  X", doc.get(doc.getLineOffset(5), doc.getLineLength(5) - 1));
	}

	// ---- helpers ----

	private void open(IFile f, String text) throws Exception
	{
		// Writes the text before opening, so the editor loads exactly this content.
		TestUtil.write(f, text);
		editor = (ObvivexEditor) TestUtil.open(f);
		doc = editor.getViewer().getDocument();
	}

	private void type(char c)
	{
		// keyCode mirrors the character, and only a KeyDown event is sent, which is all the
		// editor's typing handling sees here.
		Event e = new Event();
		e.character = c;
		e.keyCode = c;
		editor.getViewer().getTextWidget().notifyListeners(SWT.KeyDown, e);
	}

	private IAction menuAction(String id)
	{
		// Actions are looked up in the editor's own menu contribution; a missing id or a
		// non-action item fails the assertion with the id as its message.
		IMenuManager menu = editor.getEditorSite().getActionBars().getMenuManager()
			.findMenuUsingPath("com.obvivex.plugins.editor.menu");
		IContributionItem item = menu.find(id);
		assertTrue(id, item instanceof ActionContributionItem);
		return ((ActionContributionItem) item).getAction();
	}
}
