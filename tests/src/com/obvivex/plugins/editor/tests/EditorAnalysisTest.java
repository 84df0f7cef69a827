/*
 * Checks the editor features that rely on the analysed program tree: outline selection and
 * sorting, folding, Shift+Tab and tab expansion, content assist, text and ruler hovers, occurrence
 * marking, double-click, F3, and a ruler click on a COPY line. Before each test, a project holding
 * the program and one copybook is written and the program is opened. feedAnalysis then runs the
 * Pcc analysis on the editor's text and passes the resulting IsFragment tree, folding positions
 * and COPY annotations to the editor. The editor, its document, the tree and the positions are
 * fields shared by the tests and helpers. Offsets are computed from the 0-based line indices noted
 * beside PROGRAM.
 */
package com.obvivex.plugins.editor.tests;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;

import com.iscobol.compiler.OptionList;
import com.iscobol.compiler.Pcc;
import com.iscobol.compiler.PreProcessor;
import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.ObvivexOutlinePage;
import com.obvivex.plugins.editor.ObvivexReconcilingEngine;
import com.obvivex.plugins.editor.annotations.CopyAnnotation;
import com.obvivex.plugins.editor.util.ErrorsExt;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.obvivex.plugins.editor.util.ProjectFileFinder;
import com.veryant.commons.editor.util.CopyFileName;
import com.veryant.commons.editor.util.IsFragment;

/**
 * Editing jobs fed by the analysis (outline, folding, completion, hovers, occurrences, F3, COPY
 * from the ruler). In the IDE the licence check stops the analysis; these tests start just behind
 * it: the program is analysed with the options the reconciler builds and the tree is handed to the
 * editor the way ObvivexReconcilingStrategy does.
 */
public class EditorAnalysisTest
{
	private static final String PROGRAM = ""
		+ "       IDENTIFICATION DIVISION.\n" //  0
		+ "       PROGRAM-ID. EDITPROG.\n" //  1
		+ "       DATA DIVISION.\n" //  2
		+ "       WORKING-STORAGE SECTION.\n" //  3
		+ "       01 WS-TOTAL PIC 9(4) VALUE 0.\n" //  4
		+ "       01 WS-SB OBJECT REFERENCE \"java.lang.StringBuilder\".\n" //  5
		+ "       COPY \"extra.cpy\".\n" //  6
		+ "       PROCEDURE DIVISION.\n" //  7
		+ "       ZED-PARA.\n" //  8
		+ "           MOVE 1 TO WS-TOTAL\n" //  9
		+ "           PERFORM ALPHA-PARA.\n" // 10
		+ "           GOBACK.\n" // 11
		+ "       ALPHA-PARA.\n" // 12
		+ "           DISPLAY WS-TOTAL.\n" // 13
		+ "           COMPUTE WS-TOTAL = (WS-TOTAL + 1).\n"; // 14

	private ObvivexEditor editor;
	private IDocument doc;
	private IsFragment program;
	/**
	 * The reconciling engine fills this list in feedAnalysis, and the folding test expects one
	 * projection annotation per entry.
	 */
	private ArrayList<Position> positions = new ArrayList<>();

	/**
	 * Holds the auto-build setting found before the first test, which restoreAutoBuild puts back
	 * after the project is deleted.
	 */
	private static boolean autoBuild;

	/** Editing only: no auto-build while the tests write COBOL sources. */
	@BeforeClass
	public static void noAutoBuild() throws Exception
	{
		autoBuild = TestUtil.autoBuild(false);
	}

	@AfterClass
	public static void restoreAutoBuild() throws Exception
	{
		ResourcesPlugin.getWorkspace().getRoot().getProject("EditAnalysis").delete(true, true, null);
		TestUtil.autoBuild(autoBuild);
	}

	@Before
	public void openAndAnalyse() throws Exception
	{
		IProject p = TestUtil.cobolProject("EditAnalysis");
		TestUtil.write(p.getFile("cpy/extra.cpy"), "       01 WS-EXTRA PIC X(5).\n");
		IFile f = TestUtil.write(p.getFile("source/editprog.cbl"), PROGRAM);
		editor = (ObvivexEditor) TestUtil.open(f);
		doc = editor.getViewer().getDocument();
		feedAnalysis();
	}

	@After
	public void close() throws Exception
	{
		// Both preferences that the tests change are returned to their defaults.
		ObvivexEditorPlugin.getDefault().getPreferenceStore().setToDefault("obvivex.outlinesort.enabled");
		ObvivexEditorPlugin.getDefault().getPreferenceStore().setToDefault("obvivex.folding.enabled");
		// The file is taken from the editor before the editors close. Problem markers of any
		// subtype are then deleted from that file alone.
		IFile f = editor.getFileEditorInput().getFile();
		TestUtil.page().closeAllEditors(false);
		f.deleteMarkers(IMarker.PROBLEM, true, 0);
	}

	@Test
	public void outlineNodeSelectsItsTextAndSortOrdersParagraphs() throws Exception
	{
		// The Outline view is shown first and the editor activated again, so the view's page is
		// the one this editor provides.
		IViewPart outline = TestUtil.page().showView(IPageLayout.ID_OUTLINE);
		TestUtil.page().activate(editor);
		ObvivexOutlinePage page = (ObvivexOutlinePage) editor.getAdapter(org.eclipse.ui.views.contentoutline.IContentOutlinePage.class);
		TreeViewer tree = page.getTreeViewer();
		assertNotNull("the Outline view shows the COBOL outline page", tree);

		tree.setSelection(new StructuredSelection(program.getVarDecl("ws-total")), true);
		assertEquals(doc.getLineOffset(4), editor.getHighlightRange().getOffset());
		assertEquals(doc.getLineOffset(4), editor.getViewer().getSelectedRange().x);

		// The parent of the first paragraph is the node whose children are the paragraphs; names()
		// reads them from both the content provider and the tree items.
		IsFragment proc = program.getParagraphs()[0].getParent();
		IAction sort = findAction(outline.getViewSite().getActionBars().getToolBarManager().getItems(),
			"com.obvivex.plugins.editor.actions.SortAction");
		assertNotNull("sort button on the Outline toolbar", sort);
		// The action follows its checked state: unchecked keeps source order, with ZED-PARA first,
		// and checked sorts by name, with ALPHA-PARA first.
		sort.setChecked(false);
		sort.run();
		assertEquals("[ZED-PARA, ALPHA-PARA]", names(tree, proc));
		sort.setChecked(true);
		sort.run();
		assertEquals("[ALPHA-PARA, ZED-PARA]", names(tree, proc));

		// WS-EXTRA is declared in the copybook, so selecting it opens extra.cpy and highlights
		// offset 0, where its only line begins.
		tree.setSelection(new StructuredSelection(program.getVarDecl("ws-extra")), true);
		IEditorPart copy = TestUtil.page().getActiveEditor();
		assertEquals("an item of the COPY file opens that file", "extra.cpy",
			((FileEditorInput) copy.getEditorInput()).getFile().getName());
		assertEquals(0, ((ObvivexEditor) copy).getHighlightRange().getOffset());
		TestUtil.spin(200);
	}

	@Test
	public void foldingCollapsesParagraphsAndTogglesFromTheRuler() throws Exception
	{
		ProjectionAnnotationModel model = editor.getViewer().getProjectionAnnotationModel();
		Annotation zed = null;
		int count = 0;
		for (Iterator<?> it = model.getAnnotationIterator(); it.hasNext(); count++)
		{
			Annotation a = (Annotation) it.next();
			if (model.getPosition(a).getOffset() == doc.getLineOffset(8))
				zed = a;
		}
		assertEquals(positions.size(), count);
		assertNotNull("a folding region starts at paragraph ZED-PARA", zed);
		int lines = editor.getViewer().getTextWidget().getLineCount();
		model.collapse(zed);
		assertTrue(editor.getViewer().getTextWidget().getLineCount() < lines);
		// Shift+Tab below the folded paragraph goes back to the stop on the caret's own line
		StyledText text = editor.getViewer().getTextWidget();
		text.setCaretOffset(editor.getViewer().modelOffset2WidgetOffset(doc.getLineOffset(13) + 11));
		Event e = new Event();
		e.keyCode = SWT.TAB;
		e.character = '\t';
		e.stateMask = SWT.SHIFT;
		text.notifyListeners(SWT.KeyDown, e);
		assertEquals(PROGRAM.replace("           DISPLAY", "       DISPLAY"), doc.get());
		// Four blanks and then a tab are put before the seven. Expansion turns the tab plus eleven
		// blanks into thirteen blanks, so the tab becomes two, while the fold stays collapsed.
		doc.replace(doc.getLineOffset(13), 0, "    ");
		doc.replace(doc.getLineOffset(13), 0, "\t");
		editor.getAction("com.obvivex.plugins.editor.actions.ExpandTabsToSpacesAction").run();
		assertEquals("expand tabs keeps the folded lines", PROGRAM.replace("           DISPLAY", "             DISPLAY"), doc.get());

		// EnableFolding follows its checked state: off leaves projection mode, and on returns to
		// it with annotations present again.
		IAction toggle = editor.getAction("EnableFolding");
		toggle.setChecked(false);
		toggle.run();
		assertFalse(editor.getViewer().isProjectionMode());
		toggle.setChecked(true);
		toggle.run();
		assertTrue(editor.getViewer().isProjectionMode());
		assertTrue(editor.getViewer().getProjectionAnnotationModel().getAnnotationIterator().hasNext());
	}

	@Test
	public void completionOffersTemplatesNamesAndJavaMembers() throws Exception
	{
		int end = doc.getLineOffset(12) - 1;
		doc.replace(end, 0, "\n           MO");
		List<String> p = proposals(end + 14);
		assertTrue(p.toString(), p.stream().anyMatch(s -> s.startsWith("MOVE")));

		doc.replace(end, 14, "\n           PERFORM A");
		p = proposals(end + 21);
		// Paragraph names come with the suffix " - paragraph". Data names beginning with the typed
		// ws- include WS-EXTRA from the copybook.
		assertTrue(p.toString(), p.contains("ALPHA-PARA - paragraph"));

		doc.replace(end, 21, "\n           ADD 1 TO ws-");
		p = proposals(end + 24);
		assertTrue(p.toString(), p.stream().anyMatch(s -> s.startsWith("ws-total")));
		assertTrue("items of the COPY file too: " + p, p.stream().anyMatch(s -> s.startsWith("ws-extra")));

		// After :> on WS-SB, declared as an object reference to java.lang.StringBuilder, the
		// class's Java methods are offered, append among them.
		doc.replace(end, 24, "\n           INVOKE WS-SB:>app");
		p = proposals(end + 29);
		assertTrue(p.toString(), p.stream().anyMatch(s -> s.startsWith("append(")));

		doc.replace(end, 29, "\n           ZQX");
		ICompletionProposal[] none = editor.getConfiguration().getObvivexCompletionProcessor()
			.computeCompletionProposals(editor.getViewer(), end + 15);
		assertEquals("no template or name starts with zqx", 0, none.length);
		assertNull("a line without a blank or :> offers nothing", editor.getConfiguration()
			.getObvivexCompletionProcessor().computeCompletionProposals(editor.getViewer(), doc.getLineOffset(13)));
		doc.replace(end, 15, "\n           INVOKE X):>");
		assertNull("an unmatched ')' before :> offers nothing", editor.getConfiguration()
			.getObvivexCompletionProcessor().computeCompletionProposals(editor.getViewer(), end + 23));
		// ZQX is put back so that the next replace removes a known 15 characters.
		doc.replace(end, 23, "\n           ZQX");

		doc.replace(end, 15, "\n           IF");
		// Applying the template keeps IF where it was typed and indents the following lines from
		// column 12, where IF begins: fourteen blanks on the body line and eleven before END-IF.
		applyIfTemplate(end + 14);
		String inserted = "\n           IF condition\n              \n           END-IF\n";
		assertEquals("later lines indented from column 12", inserted, doc.get(end, inserted.length()));

		// inserted.length() - 1 removes the template text but keeps its last newline, which is the
		// one that closed GOBACK's line. Six sequence digits plus five blanks put IF in the same
		// column, and the later lines come out identical.
		doc.replace(end, inserted.length() - 1, "\n000290     IF");
		applyIfTemplate(end + 14);
		inserted = "\n000290     IF condition\n              \n           END-IF\n";
		assertEquals("a sequence number counts as blanks", inserted, doc.get(end, inserted.length()));

		// SELF:> lists the program's own class from the project's output folder of the current mode
		// when the file has settings of its own without an output folder
		IProject prj = editor.getProject();
		String mode = PluginUtilities.getCurrentSettingMode(prj);
		// The class is compiled with the JDK's javac into relout inside the project. Release's
		// -od= is set to that folder and Release made current before getSettingList is called for
		// the file.
		File od = new File(prj.getLocation().toFile(), "relout");
		od.mkdirs();
		File src = new File(od, editor.getProgName() + ".java");
		java.nio.file.Files.writeString(src.toPath(), "public class " + editor.getProgName() + " { public void ownMethod() {} }");
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/javac", "-d", od.getPath(), src.getPath())
			.inheritIO().start().waitFor());
		PluginUtilities.setPersistentProperty(prj, "Release", "-od=", "relout");
		PluginUtilities.setCurrentSettingMode("Release", prj);
		PluginUtilities.getSettingList(editor.getFileEditorInput().getFile(), true);
		try
		{
			// "INVOKE SELF:>own" after the newline and eleven blanks makes 28 characters. The
			// previous mode is restored in finally, before the check on the proposals.
			doc.replace(end, inserted.length() - 1, "\n           INVOKE SELF:>own");
			p = proposals(end + 28);
		}
		finally
		{
			PluginUtilities.setCurrentSettingMode(mode, prj);
		}
		assertTrue(p.toString(), p.stream().anyMatch(s -> s.startsWith("ownMethod(")));
	}

	/** Applies the IF template proposed for the word that ends at offset. */
	private void applyIfTemplate(int offset)
	{
		// Only the proposal shown as "IF - IF ... END-IF" is applied, through
		// ICompletionProposalExtension2 with no trigger character and no modifiers; nothing
		// happens if it is absent.
		for (ICompletionProposal c : editor.getConfiguration().getObvivexCompletionProcessor()
			.computeCompletionProposals(editor.getViewer(), offset))
			if (c.getDisplayString().equals("IF - IF ... END-IF"))
				((ICompletionProposalExtension2) c).apply(editor.getViewer(), '\0', 0, offset);
	}

	@Test
	public void hoversShowDeclarationMarkerMessageAndCopyText() throws Exception
	{
		ITextHover hover = editor.getConfiguration().getTextHover(editor.getViewer(), IDocument.DEFAULT_CONTENT_TYPE);
		int ws = doc.getLineOffset(13) + 20;
		String text = hover.getHoverInfo(editor.getViewer(), hover.getHoverRegion(editor.getViewer(), ws));
		assertTrue(text, text.endsWith("01 ws-total pic 9(4) value 0"));
		text = hover.getHoverInfo(editor.getViewer(), hover.getHoverRegion(editor.getViewer(), doc.getLineOffset(14) + 33));
		assertTrue("a name right after a parenthesis: " + text, text != null && text.endsWith("01 ws-total pic 9(4) value 0"));

		IMarker m = editor.getFileEditorInput().getFile().createMarker("com.obvivex.plugins.editor.ObvivexEditor.ObvivexErrorMarker");
		m.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
		m.setAttribute(IMarker.MESSAGE, "Paragraph not found");
		m.setAttribute(IMarker.LINE_NUMBER, 11);
		m.setAttribute(IMarker.CHAR_START, doc.getLineOffset(10) + 19);
		m.setAttribute(IMarker.CHAR_END, doc.getLineOffset(10) + 29);
		TestUtil.spin(300);
		text = hover.getHoverInfo(editor.getViewer(), hover.getHoverRegion(editor.getViewer(), doc.getLineOffset(10) + 20));
		assertTrue(text, text.endsWith("Paragraph not found"));
		assertTrue(editor.getConfiguration().getAnnotationHover(editor.getViewer()).getHoverInfo(editor.getViewer(), 10)
			.endsWith("Paragraph not found"));
		assertTrue(editor.getConfiguration().getAnnotationHover(editor.getViewer()).getHoverInfo(editor.getViewer(), 6)
			.contains("WS-EXTRA PIC X(5)"));
	}

	@Test
	public void clickHighlightsOccurrencesAndDoubleClickSelectsHyphenatedWord() throws Exception
	{
		StyledText text = editor.getViewer().getTextWidget();
		Point at = text.getLocationAtOffset(doc.getLineOffset(13) + 22);
		mouse(text, SWT.MouseDown, at.x + 1, at.y + 2);
		mouse(text, SWT.MouseUp, at.x + 1, at.y + 2);
		assertTrue(TestUtil.waitUntil(() -> "WS-TOTAL".equals(editor.getLastSelectedFragment()), 3000));
		editor.getViewer().setSelectedRange(doc.getLineOffset(10) + 22, 0);
		assertTrue(TestUtil.waitUntil(() -> "ALPHA-PARA".equals(editor.getLastSelectedFragment()), 3000));
		editor.getViewer().setSelectedRange(doc.getLineOffset(14) + 33, 0);
		TestUtil.spin(600);
		assertEquals("a name right after a parenthesis", "WS-TOTAL", editor.getLastSelectedFragment());
		// ZED-PARA's fold is collapsed, and the name under the caret must still be found on the
		// paragraph's own line and below the fold; everything is expanded again afterwards.
		ProjectionAnnotationModel folds = editor.getViewer().getProjectionAnnotationModel();
		for (Iterator<?> it = folds.getAnnotationIterator(); it.hasNext();)
		{
			Annotation a = (Annotation) it.next();
			if (folds.getPosition(a).getOffset() == doc.getLineOffset(8))
				folds.collapse(a);
		}
		editor.getViewer().setSelectedRange(doc.getLineOffset(8) + 9, 0);
		assertTrue(TestUtil.waitUntil(() -> "ZED-PARA".equals(editor.getLastSelectedFragment()), 3000));
		editor.getViewer().setSelectedRange(doc.getLineOffset(14) + 33, 0);
		TestUtil.spin(600);
		assertEquals("below a folded paragraph", "WS-TOTAL", editor.getLastSelectedFragment());
		folds.expandAll(0, doc.getLength());
		// the styles the editor's line style listener gives the MOVE line
		int lo = doc.getLineOffset(9);
		org.eclipse.swt.graphics.RGB highlight = JFaceResources.getColorRegistry()
			.getRGB("com.obvivex.plugins.editor.memberHighlight.Background");
		StyleRange[] styles = ObvivexEditor.lineGetStyle(doc.get(lo, doc.getLineLength(9) - 1), lo, editor);
		StyleRange last = styles[styles.length - 1];
		assertEquals(lo + 21, last.start);
		assertEquals(highlight, last.background.getRGB());
		assertNull(styles[1].background);

		// A double-click at 25, inside WS-TOTAL, must select the whole hyphenated name.
		editor.getViewer().setSelectedRange(doc.getLineOffset(9) + 25, 0);
		editor.getConfiguration().getDoubleClickStrategy(editor.getViewer(), IDocument.DEFAULT_CONTENT_TYPE)
			.doubleClicked(editor.getViewer());
		assertEquals("WS-TOTAL", text.getSelectionText());
	}

	@Test
	public void f3GoesToTheDeclarationOfDataItemsAndParagraphs() throws Exception
	{
		editor.getViewer().setSelectedRange(doc.getLineOffset(9) + 21, 8);
		key(SWT.F3);
		assertEquals(doc.getLineOffset(4), editor.getHighlightRange().getOffset());

		editor.getViewer().setSelectedRange(doc.getLineOffset(10) + 19, 10);
		key(SWT.F3);
		assertEquals(doc.getLineOffset(12), editor.getHighlightRange().getOffset());
	}

	@Test
	public void leftClickOnTheCopyLineRulerOpensTheCopyFile() throws Exception
	{
		assertNotNull(editor.getAction("RulerClick"));
		StyledText text = editor.getViewer().getTextWidget();
		int y = text.getLinePixel(6) + 2;
		Control column = ((Composite) editor.getVRuler().getControl()).getChildren()[0];
		mouse(column, SWT.MouseDown, 2, y);
		mouse(column, SWT.MouseUp, 2, y);
		assertTrue(TestUtil.waitUntil(() -> TestUtil.page().getActiveEditor() != editor, 3000));
		IEditorPart active = TestUtil.page().getActiveEditor();
		assertTrue(active instanceof ObvivexEditor);
		assertEquals("extra.cpy", ((FileEditorInput) active.getEditorInput()).getFile().getName());
		// Events are processed for longer than the double-click time before the test ends.
		TestUtil.spin(Display.getCurrent().getDoubleClickTime() + 100);
	}

	// ---- helpers ----

	/** Analysis just behind the licence check, then the reconciling strategy's hand-over. */
	private void feedAnalysis() throws Exception
	{
		IFile file = editor.getFileEditorInput().getFile();
		IProject project = file.getProject();
		String mode = PluginUtilities.getCurrentSettingMode(project);
		// These are the options the reconciler would build. The argument list is "-jj", then those
		// options, then the file name.
		String[] compOpts = ObvivexReconcilingEngine.retrieveCompOpts(file,
			PluginUtilities.getFormatOption(editor.getFormat()), PluginUtilities.getAbsoluteSourcePath(editor, mode));
		String[] args = new String[compOpts.length + 2];
		args[0] = "-jj";
		System.arraycopy(compOpts, 0, args, 1, compOpts.length);
		args[args.length - 1] = file.getName();
		OptionList ol = new OptionList(args);
		// The finder resolves COPY files through the mode's -sp= path and the -ce= option taken
		// from the list.
		ProjectFileFinder finder = new ProjectFileFinder(file, PluginUtilities.getPersistentProperty(project, mode, "-sp="),
			ol.getOption("-ce="));
		// Counters are reset before each analysis, and the document's current text is analysed
		// rather than the saved file.
		Pcc.resetAllCounters();
		Pcc pcc = Pcc.analyze(file.getName(), ol, ErrorsExt.class, new StringReader(doc.get()), finder);

		// ObvivexReconcilingEngine.reconcile after PluginUtilities.pccAnalyze
		ObvivexReconcilingEngine engine = new ObvivexReconcilingEngine(null, file.getName(), compOpts, null, doc,
			positions, 0);
		// The engine's private format field takes the first preprocessor's format, with values
		// above 3 replaced by 0. Its private addProgramPartInternalAnnotations then fills the
		// program root and the positions.
		int format = ((PreProcessor) pcc.getTokenManager().getAllPreProcessors().get(0)).getFormat();
		Field f = ObvivexReconcilingEngine.class.getDeclaredField("format");
		f.setAccessible(true);
		f.setInt(engine, format <= 3 ? format : 0);
		program = new IsFragment(null, 1, pcc.getClassName(), new Position(0, 0));
		Method m = ObvivexReconcilingEngine.class.getDeclaredMethod("addProgramPartInternalAnnotations", Pcc.class,
			IsFragment.class);
		m.setAccessible(true);
		m.invoke(engine, pcc, program);

		// ObvivexReconcilingStrategy.reconcile with the tree
		program.setFile(file);
		editor.setInheritsClass(pcc.getInheritsClass());
		editor.setImplementsClasses(pcc.getImplementsClass());
		editor.setProgName(program.getName());
		editor.clearCopyAnnotations();
		// Each COPY name is mapped to a workspace file through the finder's map, or else through
		// its path relative to the project root. Only COPY statements written in this file itself
		// are annotated, each at its 0-based line.
		for (CopyFileName c : PluginUtilities.getCopyFileNames(pcc.getCopyFilesNames()))
		{
			IFile copy = finder.getFileMap().get(new File(c.getCopy()));
			if (copy == null)
				copy = (IFile) PluginUtilities.findMember(project,
					new Path(PluginUtilities.makeRelative(c.getCopy(), PluginUtilities.getProjectRootDir(project))));
			if (new File(c.getParentFile()).getName().equals(file.getName()))
				editor.putCopyAnnotation(c.getLineNumber() - 1, new CopyAnnotation(copy));
		}
		editor.updateFoldingStructure(positions, program);
		assertNotNull(editor.getCopyAnnotation(6));
	}

	/** Ctrl+Space through the editor's content-assist action; the texts of the proposal popup. */
	private List<String> proposals(int offset)
	{
		editor.getViewer().setSelectedRange(offset, 0);
		Display display = Display.getCurrent();
		// The shells present before the action are remembered, so the popup is the new visible
		// shell that holds a Table. Each row's text is one proposal, and the popup is disposed
		// afterwards.
		Set<Shell> before = new HashSet<>(java.util.Arrays.asList(display.getShells()));
		editor.getAction("CodeCompletitionAction").run();
		Table[] table = new Table[1];
		TestUtil.waitUntil(() -> (table[0] = findTable(display, before)) != null, 3000);
		assertNotNull("proposal popup", table[0]);
		List<String> result = new ArrayList<>();
		for (int i = 0; i < table[0].getItemCount(); i++)
			result.add(table[0].getItem(i).getText());
		table[0].getShell().dispose();
		TestUtil.spin(50);
		return result;
	}

	private static Table findTable(Display display, Set<Shell> before)
	{
		for (Shell s : display.getShells())
			if (!before.contains(s) && s.isVisible())
			{
				Table t = findTable(s);
				if (t != null)
					return t;
			}
		return null;
	}

	/**
	 * The search is depth-first and returns the first Table found, or null if there is none.
	 */
	static Table findTable(Composite c)
	{
		for (Control child : c.getChildren())
		{
			if (child instanceof Table)
				return (Table) child;
			if (child instanceof Composite)
			{
				Table t = findTable((Composite) child);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	private static IAction findAction(IContributionItem[] items, String id)
	{
		for (IContributionItem item : items)
		{
			// A view's toolbar wraps items in SubContributionItem, so the inner item is unwrapped
			// before its id is compared.
			IContributionItem inner = item instanceof SubContributionItem ? ((SubContributionItem) item).getInnerItem() : item;
			if (inner instanceof ActionContributionItem && id.equals(inner.getId()))
				return ((ActionContributionItem) inner).getAction();
		}
		return null;
	}

	private static String names(TreeViewer tree, IsFragment parent)
	{
		// The parent is expanded one level so that its TreeItems exist. The tree must show as many
		// children as the provider returns, and the result is the provider's names in order, such
		// as "[ZED-PARA, ALPHA-PARA]".
		tree.expandToLevel(parent, 1);
		List<String> names = new ArrayList<>();
		for (Object o : ((ITreeContentProvider) tree.getContentProvider()).getChildren(parent))
			names.add(((IsFragment) o).getName());
		org.eclipse.swt.widgets.TreeItem item = (org.eclipse.swt.widgets.TreeItem) tree.testFindItem(parent);
		List<String> shown = new ArrayList<>();
		for (org.eclipse.swt.widgets.TreeItem child : item.getItems())
			shown.add(child.getText());
		assertEquals(names.size(), shown.size());
		return names.toString();
	}

	private void key(int keyCode)
	{
		// Only KeyDown is sent, followed by 50 ms of event processing.
		Event e = new Event();
		e.keyCode = keyCode;
		editor.getViewer().getTextWidget().notifyListeners(SWT.KeyDown, e);
		TestUtil.spin(50);
	}

	private static void mouse(Control c, int type, int x, int y)
	{
		// Sends a single left-button event of the given type at x, y relative to the control.
		Event e = new Event();
		e.button = 1;
		e.x = x;
		e.y = y;
		e.count = 1;
		c.notifyListeners(type, e);
	}
}
