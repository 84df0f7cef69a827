/*
 * Checks the editor's fixed-format support by reading pixels of the area background image and the
 * foregrounds lineGetStyle gives, before and after the format is switched through the actions of
 * the editor's COBOL menu. It also checks that the compare content viewer for cbl sources colours
 * both panes, and that the templates preference page lists a MOVE template. Automatic building is
 * off for the whole class and set back afterwards, and after each test the two area preferences
 * are reset and editors are closed.
 */
package com.obvivex.plugins.editor.tests;

import static org.junit.Assert.*;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.templates.ObvivexTemplatesPreferencePage;
import com.obvivex.plugins.editor.util.ColorProvider;

/**
 * Source formats: the ANSI and terminal areas and comment columns, switching the format from the
 * editor's COBOL menu, coloured compare of COBOL files, and the code templates page.
 */
public class EditorFormatTest
{
	/**
	 * The auto-build setting found before the class ran, put back by restoreAutoBuild.
	 */
	private static boolean autoBuild;

	@BeforeClass
	public static void noAutoBuild() throws Exception
	{
		autoBuild = TestUtil.autoBuild(false);
	}

	@AfterClass
	public static void restoreAutoBuild() throws Exception
	{
		org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getProject("EditFormat").delete(true, true, null);
		TestUtil.autoBuild(autoBuild);
	}

	@After
	public void close()
	{
		store().setToDefault("obvivex.sourceformat.enabled");
		store().setToDefault("obvivex.showhruler");
		TestUtil.page().closeAllEditors(false);
	}

	@Test
	public void areasAndCommentColumnFollowTheFormatChosenInTheCobolMenu() throws Exception
	{
		IProject p = TestUtil.cobolProject("EditFormat");
		// Line one has * in column 7, the comment column of the ANSI format; line two has * in
		// column 1, which only the terminal format reads as a comment.
		IFile f = TestUtil.write(p.getFile("source/areas.cbl"), "      * comment in column 7\n*STAR IN COLUMN 1\n");
		store().setValue("obvivex.sourceformat.enabled", true);
		store().setValue("obvivex.showhruler", true);
		ObvivexEditor editor = (ObvivexEditor) TestUtil.open(f);
		StyledText text = editor.getViewer().getTextWidget();
		ColorProvider cp = ObvivexEditorPlugin.getDefault().getColorProvider();
		assertEquals("project default mode is ANSI (-sa)", 1, editor.getFormat());
		assertTrue("column ruler shown", findRuler(text.getShell()).isVisible());

		// Pixel positions below are columns times the average character width: x = 2*cw is column
		// 3, 6*cw + 1 just inside column 7, 8*cw column 9 and 20*cw column 21, in the sequence,
		// indicator, A and B areas of the fixed format.
		int cw = charWidth(text);
		// Gives the editor time to paint the background image that pixel reads.
		TestUtil.spin(100);
		assertEquals(cp.getColor(cp.SEQ_NUM_BKG).getRGB(), pixel(text, 2 * cw));
		assertEquals(cp.getColor(cp.IND_AREA_BKG).getRGB(), pixel(text, 6 * cw + 1));
		assertEquals(cp.getColor(cp.AREA_A_BKG).getRGB(), pixel(text, 8 * cw));
		assertEquals(cp.getColor(cp.AREA_B_BKG).getRGB(), pixel(text, 20 * cw));
		// Offset 6 is the * in column 7 of line one.
		assertEquals(comment(), colourAt(editor, 6));
		assertNotEquals(comment(), colourAt(editor, text.getOffsetAtLine(1)));

		IAction terminal = menuAction(editor, "com.obvivex.plugins.editor.actions.ChangeSourceFormatToTerminalAction");
		IAction ansi = menuAction(editor, "com.obvivex.plugins.editor.actions.ChangeSourceFormatToAnsiAction");
		// Each format action is set checked before run, as choosing a radio menu item would leave
		// it.
		ansi.setChecked(true);
		ansi.run();
		assertEquals(1, editor.getSourceFormat());
		editor.getViewer().setSelectedRange(1, 0);
		terminal.setChecked(true);
		terminal.run();
		assertEquals(2, editor.getSourceFormat());
		assertFalse("radio items follow the format", ansi.isChecked());
		// In the terminal format the indicator area starts at x = 0 and area A covers column 3.
		assertEquals(cp.getColor(cp.IND_AREA_BKG).getRGB(), pixel(text, 0));
		assertEquals(cp.getColor(cp.AREA_A_BKG).getRGB(), pixel(text, 2 * cw));
		assertEquals(comment(), colourAt(editor, text.getOffsetAtLine(1)));
		assertNotEquals(comment(), colourAt(editor, 6));

		IAction deflt = menuAction(editor, "com.obvivex.plugins.editor.actions.ChangeSourceFormatToDefaultAction");
		deflt.setChecked(true);
		deflt.run();
		assertEquals("back to the format of the project", 1, editor.getFormat());
		assertNotNull(text.getBackgroundImage());
		// With area colouring switched off and a repaint, the widget must have no background
		// image.
		store().setValue("obvivex.sourceformat.enabled", false);
		text.redraw();
		text.update();
		TestUtil.spin(100);
		assertNull("no area colours when switched off", text.getBackgroundImage());
		store().setToDefault("obvivex.showhruler");
		assertFalse("the ruler hides when its preference is set back to the default", findRuler(text.getShell()).isVisible());
	}

	@Test
	public void compareOfTwoCobolFilesIsColouredOnBothSides() throws Exception
	{
		// Two in-memory sides of type cbl, so the compare picks the content viewer registered for
		// that type.
		DiffNode node = new DiffNode(new Side("       MOVE 1 TO A.\n"), new Side("       DISPLAY A.\n"));
		Shell shell = new Shell(TestUtil.page().getWorkbenchWindow().getShell());
		try
		{
			CompareConfiguration cc = new CompareConfiguration();
			// The viewer's class name is checked by prefix, so nested classes of the creator also
			// match.
			Viewer viewer = CompareUI.findContentViewer(null, node, shell, cc);
			assertNotNull(viewer);
			assertTrue(viewer.getClass().getName(), viewer.getClass().getName().startsWith(
				"com.obvivex.plugins.editor.ObvivexViewerCreator"));
			viewer.setInput(node);
			TestUtil.spin(200);
			ColorProvider cp = ObvivexEditorPlugin.getDefault().getColorProvider();
			RGB statement = cp.getColor(cp.STATEMENTS_FRG).getRGB();
			int sides = 0;
			// Walks every StyledText inside the viewer and checks only the panes holding one of
			// the two sources.
			for (StyledText t : texts(viewer.getControl(), new java.util.ArrayList<>()))
				if (t.getText().contains("MOVE") || t.getText().contains("DISPLAY"))
				{
					// Styled with no editor, as a compare pane has none; the second range of the
					// line must have the statement colour.
					StyleRange[] s = ObvivexEditor.lineGetStyle(t.getLine(0), 0, null);
					assertEquals(statement, s[1].foreground.getRGB());
					assertTrue("the pane has the COBOL line style listener", t.isListening(3002));
					sides++;
				}
			// Both the left and the right pane must have matched.
			assertEquals(2, sides);
		}
		finally
		{
			shell.dispose();
		}
	}

	@Test
	public void templatesPageListsTheStatementTemplates()
	{
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(TestUtil.page().getWorkbenchWindow().getShell(),
			"com.obvivex.plugins.editor.templates.ObvivexTemplatesPreferencePage", null, null);
		// Non-blocking, so the test can inspect the page while the dialog is open; finally closes
		// it.
		dialog.setBlockOnOpen(false);
		dialog.open();
		try
		{
			Object page = dialog.getSelectedPage();
			assertTrue(page instanceof ObvivexTemplatesPreferencePage);
			boolean move = false;
			org.eclipse.swt.widgets.Table table = EditorAnalysisTest.findTable((Composite) ((ObvivexTemplatesPreferencePage) page).getControl());
			for (org.eclipse.swt.widgets.TableItem item : table.getItems())
				move |= item.getText().equals("MOVE");
			assertTrue("the page lists the contributed MOVE template", move);
		}
		finally
		{
			dialog.close();
		}
	}

	// ---- helpers ----

	private static IPreferenceStore store()
	{
		return ObvivexEditorPlugin.getDefault().getPreferenceStore();
	}

	private static RGB comment()
	{
		ColorProvider cp = ObvivexEditorPlugin.getDefault().getColorProvider();
		return cp.getColor(cp.COMMENTS_FRG).getRGB();
	}

	/** Foreground the editor's line style listener gives the character at a document offset. */
	private static RGB colourAt(ObvivexEditor editor, int offset) throws Exception
	{
		org.eclipse.jface.text.IDocument doc = editor.getViewer().getDocument();
		int line = doc.getLineOfOffset(offset);
		int lo = doc.getLineOffset(line);
		for (StyleRange r : ObvivexEditor.lineGetStyle(doc.get(lo, doc.getLineLength(line) - 1), lo, editor))
			if (r.start <= offset && offset < r.start + r.length)
				return r.foreground == null ? null : r.foreground.getRGB();
		return null;
	}

	private static int charWidth(StyledText text)
	{
		org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(text);
		try
		{
			// The font's average character width, truncated to whole pixels; the GC is disposed
			// even if reading fails.
			return (int) gc.getFontMetrics().getAverageCharacterWidth();
		}
		finally
		{
			gc.dispose();
		}
	}

	private static RGB pixel(StyledText text, int x)
	{
		Image image = text.getBackgroundImage();
		assertNotNull("area background", image);
		ImageData data = image.getImageData();
		// Reads row 0 of the background image and maps the pixel through the palette to an RGB.
		return data.palette.getRGB(data.getPixel(x, 0));
	}

	private static IAction menuAction(ObvivexEditor editor, String id)
	{
		// The COBOL menu is looked up by path in the editor's action bars, and the item must be an
		// action contribution so its action can be run.
		IMenuManager menu = editor.getEditorSite().getActionBars().getMenuManager()
			.findMenuUsingPath("com.obvivex.plugins.editor.menu");
		assertNotNull("COBOL menu of the editor contribution", menu);
		IContributionItem item = menu.find(id);
		assertTrue(id, item instanceof ActionContributionItem);
		return ((ActionContributionItem) item).getAction();
	}

	private static Control findRuler(Composite c)
	{
		// Depth-first search of the shell's widgets for the editor's HorizontalRuler inner class,
		// matched by class name; null when none is found.
		for (Control child : c.getChildren())
		{
			if (child.getClass().getName().endsWith("ObvivexEditor$HorizontalRuler"))
				return child;
			if (child instanceof Composite)
			{
				Control r = findRuler((Composite) child);
				if (r != null)
					return r;
			}
		}
		return null;
	}

	private static java.util.List<StyledText> texts(Control c, java.util.List<StyledText> out)
	{
		// A StyledText is collected and not searched further; other composites are searched
		// recursively.
		if (c instanceof StyledText)
			out.add((StyledText) c);
		else if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				texts(child, out);
		return out;
	}

	/** One side of the compare: a COBOL source in memory. */
	private static class Side implements ITypedElement, IStreamContentAccessor
	{
		private final String text;

		Side(String text)
		{
			this.text = text;
		}

		public String getName()
		{
			return "prog.cbl";
		}

		public Image getImage()
		{
			return null;
		}

		public String getType()
		{
			return "cbl";
		}

		public java.io.InputStream getContents()
		{
			return new java.io.ByteArrayInputStream(text.getBytes());
		}
	}
}
