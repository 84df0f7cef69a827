/*
 * Drives complete debug sessions of DBGPROG through the Eclipse launch manager, the debug model,
 * the editor's debug adapters and the plugin's actions, and checks each stop against PROG's line
 * numbering. Each test calls debug() to launch and wait for the first suspension. It then steps,
 * resumes or changes values and uses waitLine() to wait for the next stop, which also waits for
 * that stop's variables and for the editor to follow it. The launch field, the compiled class, the
 * breakpoints and the hex preference carry over between tests, and the @Before and @After methods
 * set them up and clear them. Dialogs and message boxes are answered through Widgets, pressOk and
 * RunLaunchTest.answerMessageBoxes while the call that opened them is still blocked.
 */
package com.obvivex.plugins.editor.tests;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.actions.IRunToLineTarget;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.actions.AddVariableAction;
import com.obvivex.plugins.editor.actions.DisplayVarsOnSelLineAction;
import com.obvivex.plugins.editor.actions.DisplayVariableEditorAction;
import com.obvivex.plugins.editor.actions.NewBreakpointAction;
import com.obvivex.plugins.editor.actions.RefreshVariablesAction;
import com.obvivex.plugins.editor.actions.RemoveAllVariablesAction;
import com.obvivex.plugins.editor.actions.RemoveVariableAction;
import com.obvivex.plugins.editor.actions.ShowVariablesAsHexAction;
import com.obvivex.plugins.editor.debug.ObvivexBreakpoint;
import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.obvivex.plugins.editor.debug.ObvivexStackFrame;
import com.obvivex.plugins.editor.debug.ObvivexThread;
import com.obvivex.plugins.editor.debug.ObvivexVariable;
import com.obvivex.plugins.editor.debug.ObvivexVariableValueEditor;
import com.obvivex.plugins.editor.debug.ObvivexWatchpoint;
import com.obvivex.plugins.editor.debug.detailpanes.ObvivexVariableDetailPane;
import com.obvivex.plugins.editor.dialogs.AddVariableDialog;
import com.obvivex.plugins.editor.dialogs.BreakpointDialog;
import com.obvivex.plugins.editor.launch.ObvivexLaunchConfigurationDelegate;
import com.obvivex.plugins.editor.launch.RemoteConfTab;
import com.obvivex.plugins.editor.util.ColorProvider;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.veryant.commons.editor.util.VarDecl;

/** Debugging a program compiled with -d, through the launch manager and the debug model. */
public class DebugSessionTest
{
	private static final String PROG = String.join("\n",
		"       IDENTIFICATION DIVISION.",
		"       PROGRAM-ID. DBGPROG.",
		"       DATA DIVISION.",
		"       WORKING-STORAGE SECTION.",
		"       01 GRP.",
		"          05 CNT PIC 9(3) VALUE 0.",
		"          05 NAM PIC X(5) VALUE \"ABC\".",
		"       77 INP PIC X(5).",
		"       PROCEDURE DIVISION.",
		"       MAIN-PARA.",
		"           MOVE 1 TO CNT.", // 11: first statement
		"           PERFORM SUB-PARA.",
		"           MOVE CNT TO INP.",
		"           ACCEPT INP.",
		"           DISPLAY \"CNT=\" CNT \" NAM=\" NAM \" INP=\" INP.",
		"           STOP RUN.",
		"       SUB-PARA.", // 17
		"           ADD 1 TO CNT.",
		"           ADD 1 TO CNT.",
		"           MOVE \"XYZ\" TO NAM.", "");

	/**
	 * Resolved again for each test, but the program is compiled only when its source is missing,
	 * so every test after the first reuses the same class.
	 */
	private IProject project;
	private IFile source;
	/**
	 * Set by debug() or by a test that launches directly; endSession terminates it if it is still
	 * running and waits until it is terminated.
	 */
	private ILaunch launch;

	@BeforeClass
	public static void setUpWorkbench() throws Exception
	{
		// With auto-build off, writing the source starts no build; compilation happens only
		// through RunLaunchTest.compile.
		RunLaunchTest.autoBuild(false);
		// Both switch preferences are set to always, so launching and each suspension change
		// perspective without asking.
		DebugUITools.getPreferenceStore().setValue("org.eclipse.debug.ui.switch_to_perspective", "always");
		DebugUITools.getPreferenceStore().setValue("org.eclipse.debug.ui.switch_perspective_on_suspend", "always");
		ObvivexEditorPlugin.getDefault().getPreferenceStore().setValue("obvivex.switchback.ispersp", 1); // never ask
	}

	@AfterClass
	public static void tearDownWorkbench() throws Exception
	{
		RunLaunchTest.autoBuild(true);
	}

	@Before
	public void compileProgram() throws Exception
	{
		project = TestUtil.cobolProject("DebugJob");
		source = project.getFile("source/DBGPROG.cbl");
		// The true flag compiles with debug information; the refused-launch test compiles its own
		// copy with false.
		if (!source.exists())
			RunLaunchTest.compile(TestUtil.write(source, PROG), true);
	}

	@After
	public void endSession() throws Exception
	{
		// The single default debug target and the launch are both ended, and the wait requires
		// both to be gone, for at most 10 s, so the next test cannot pick up an old target from
		// getDefault().
		if (ObvivexDebugTarget.getDefault() != null)
			ObvivexDebugTarget.getDefault().terminate();
		if (launch != null && !launch.isTerminated())
			launch.terminate();
		TestUtil.waitUntil(() -> ObvivexDebugTarget.getDefault() == null && (launch == null || launch.isTerminated()), 10000);
		// Every breakpoint of the ObvivexDebugModel is removed together with its marker, so
		// breakpointLines() in a later test sees only that test's breakpoints.
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(
			DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("ObvivexDebugModel"), true);
		// The hex display turned on in the variables test is a stored preference and would change
		// the value strings read by later tests.
		ObvivexEditorPlugin.getDefault().getPreferenceStore().setValue("obvivex.variableview.showhex", false);
		// Editors are closed without saving, so edits made during a test are discarded.
		TestUtil.page().closeAllEditors(false);
	}

	@Test
	public void debugStopsAtTheFirstStatementWithItsSourceAndSteps() throws Exception
	{
		ILaunchConfigurationWorkingCopy wc = RunLaunchTest.config(project, "DBGPROG");
		// The Connect tab shows no host for a new configuration and saves none: the program starts here.
		RemoteConfTab tab = new RemoteConfTab();
		Shell shell = new Shell();
		tab.createControl(shell);
		tab.initializeFrom(wc);
		assertTrue(tab.isValid(wc));
		tab.performApply(wc);
		// each edit of the port is checked as it then reads, and a corrected port clears the error
		List<String> checks = new ArrayList<>();
		// The dialog is a dynamic proxy that answers every call with null. For updateMessage only,
		// it records the tab's validity and error message at that moment, which is how each edit
		// of the fields is observed.
		tab.setLaunchConfigurationDialog((ILaunchConfigurationDialog) Proxy.newProxyInstance(ILaunchConfigurationDialog.class.getClassLoader(),
			new Class<?>[] { ILaunchConfigurationDialog.class }, (o, m, a) -> {
				if (m.getName().equals("updateMessage"))
					checks.add(tab.isValid(wc) + " " + tab.getErrorMessage());
				return null;
			}));
		// The second Text of the tab is the port field. "99x" must give one invalid check with
		// some message and "9999" one valid check with a null message, so each setText must call
		// updateMessage exactly once.
		Text port = Widgets.all(shell, Text.class, t -> true).get(1);
		port.setText("99x");
		port.setText("9999");
		assertTrue(checks.toString(), checks.size() == 2 && checks.get(0).startsWith("false ") && checks.get(1).equals("true null"));
		shell.dispose();
		// A launch with no remote host starts the program itself, so the launch owns exactly one
		// process and the first stop is MOVE 1 TO CNT.
		ObvivexThread th = debug(wc);
		assertEquals(11, line(th));
		assertEquals(1, launch.getProcesses().length);
		assertEquals(source, TestUtil.page().getActiveEditor().getEditorInput().getAdapter(IFile.class));
		// the current line is drawn in the current-line colour
		ObvivexEditor ed = (ObvivexEditor) TestUtil.page().getActiveEditor();
		IRegion cur = ed.getViewer().getDocument().getLineInformation(11 - 1);
		String text = ed.getViewer().getDocument().get(cur.getOffset(), cur.getLength());
		ColorProvider cp = ObvivexEditorPlugin.getDefault().getColorProvider();
		assertTrue(TestUtil.waitUntil(() -> Arrays.stream(ObvivexEditor.lineGetStyle(text, cur.getOffset(), ed, true)).anyMatch(
			r -> r.start == cur.getOffset() + text.indexOf("MOVE") && r.foreground.getRGB().equals(cp.CURRENT_LINE_FRG)), 5000));

		// stepInto on the PERFORM at 12 enters SUB-PARA at its first statement, 18. stepOver runs
		// one ADD and stops at 19, and stepReturn runs the second ADD and the MOVE to NAM and
		// stops at 13, after the PERFORM.
		th.stepInto();
		waitLine(th, 12);
		th.stepInto();
		waitLine(th, 18);
		// The top frame's name joins the program, the paragraph and the line.
		assertEquals("DBGPROG (SUB-PARA) line 18", th.getTopStackFrame().getName());
		th.stepOver();
		waitLine(th, 19);
		th.stepReturn();
		waitLine(th, 13);
		// The input is written before the run continues, so ACCEPT INP at 14 finds it already
		// waiting on the program's standard input.
		launch.getProcesses()[0].getStreamsProxy().write("hi\n");
		// stepOutProgram runs to STOP RUN. In the expected output, CNT shows 003 after three
		// additions and NAM is padded to five characters, so its two blanks and the literal's
		// leading blank make three blanks before INP=hi.
		th.stepOutProgram();
		IProcess process = launch.getProcesses()[0];
		assertTrue(TestUtil.waitUntil(process::isTerminated, 15000));
		assertEquals(0, process.getExitValue());
		assertTrue(TestUtil.waitUntil(() -> console(process).contains("CNT=003 NAM=XYZ   INP=hi"), 10000));
	}

	@Test
	public void breakpointsFromTheRulerTheEditorMenuAndTheDialogStopTheProgram() throws Exception
	{
		ObvivexEditor ed = (ObvivexEditor) TestUtil.open(source);
		IToggleBreakpointsTarget ruler = (IToggleBreakpointsTarget) ed.getAdapter(IToggleBreakpointsTarget.class);
		assertFalse("no statement on the line", ruler.canToggleLineBreakpoints(ed, lineSelection(ed, 6)));
		assertTrue(ruler.canToggleLineBreakpoints(ed, lineSelection(ed, 19)));
		ruler.toggleLineBreakpoints(ed, lineSelection(ed, 19));
		// editor context menu: the line last clicked
		Event down = new Event();
		down.y = ed.getViewer().getTextWidget().getLinePixel(12 - 1) + 1;
		down.button = 3;
		ed.getViewer().getTextWidget().notifyListeners(SWT.MouseDown, down);
		ed.getAction("com.obvivex.plugins.editor.actions.ToggleBreakpointAction").run();
		// Breakpoints view: New Breakpoint, its dialog filled from the caret line
		ed.selectAndReveal(ed.getViewer().getDocument().getLineOffset(13 - 1), 0);
		// its Browse lists the COBOL projects behind a closed one
		IProject closed = TestUtil.plainProject("AAClosed");
		closed.close(null);
		BreakpointDialog bd = new BreakpointDialog(ed.getSite().getShell(), "Breakpoint", null);
		bd.setBlockOnOpen(false);
		bd.open();
		List<String> listed = new ArrayList<>();
		Widgets.onShell("Select Source File", d -> {
			for (TreeItem i : Widgets.first(d, Tree.class, t -> true).getItems())
				listed.add(i.getText());
			d.close();
		});
		// The handler registered for the chooser that Browse opens collects the chooser tree's
		// top-level items and closes it. The closed project is then deleted, and the list must
		// still contain the COBOL project.
		Widgets.clickOpening(Widgets.button(bd.getShell(), "Browse..."));
		bd.close();
		closed.delete(true, true, null);
		assertTrue(listed.toString(), listed.contains(project.getName()));
		// OK creates a breakpoint on the caret's line, 13, so the sorted lines are 12, 13 and 19.
		pressOk(BreakpointDialog.class, () -> new NewBreakpointAction().run());
		assertEquals(Arrays.asList(12, 13, 19), breakpointLines());

		ObvivexThread th = debug(RunLaunchTest.config(project, "DBGPROG"));
		assertEquals(11, line(th));
		// From the first stop at 11, resume halts at 12. Removing that breakpoint mid-session
		// leaves 13 and 19, and the run reaches 19 inside SUB-PARA before 13 because the PERFORM
		// comes first.
		th.resume();
		waitLine(th, 12);
		ruler.toggleLineBreakpoints(ed, lineSelection(ed, 12)); // off again
		assertEquals(Arrays.asList(13, 19), breakpointLines());
		th.resume();
		waitLine(th, 19);
		th.resume();
		waitLine(th, 13);
		th.resume();
		// blocked in ACCEPT: suspend takes effect at the next statement, after the input
		assertTrue(TestUtil.waitUntil(() -> !th.isSuspended(), 5000));
		TestUtil.spin(500);
		th.suspend();
		TestUtil.spin(1000); // the suspend request reaches the program before its input does
		launch.getProcesses()[0].getStreamsProxy().write("hi\n");
		// Once the input arrives, the pending suspend stops the thread at the DISPLAY on 15, the
		// statement after ACCEPT.
		waitLine(th, 15);
		th.resume();
		assertTrue(TestUtil.waitUntil(launch::isTerminated, 15000));
	}

	@Test
	public void runToLineAndJumpToAParagraphAndAStatement() throws Exception
	{
		ObvivexThread th = debug(RunLaunchTest.config(project, "DBGPROG"));
		ObvivexEditor ed = (ObvivexEditor) TestUtil.page().getActiveEditor();
		IRunToLineTarget rtl = (IRunToLineTarget) ed.getAdapter(IRunToLineTarget.class);
		assertTrue(rtl.canRunToLine(ed, lineSelection(ed, 13), (ObvivexStackFrame) th.getTopStackFrame()));
		rtl.runToLine(ed, lineSelection(ed, 13), (ObvivexStackFrame) th.getTopStackFrame());
		waitLine(th, 13);
		assertEquals("003", display(th, "CNT"));
		// Jump to SUB-PARA's header: it runs again from its first statement
		ed.selectAndReveal(ed.getViewer().getDocument().getLineOffset(17 - 1), 0);
		// The action's update() is called after each caret move so that its enabled state follows
		// the selected line.
		Action jump = (Action) ed.getAction("com.obvivex.plugins.editor.actions.JumpToSelectedLineAction");
		((org.eclipse.ui.texteditor.IUpdate) jump).update();
		assertTrue(jump.isEnabled());
		// Jumping to SUB-PARA's header resumes at its first statement, 18; one stepOver runs one
		// ADD and takes CNT from 3 to 4.
		jump.run();
		waitLine(th, 18);
		th.stepOver();
		waitLine(th, 19);
		assertEquals("004", display(th, "CNT"));
		// Jump to a statement that is not its paragraph's first: the next one executed, the
		// statements before it (MOVE 1 TO CNT, PERFORM SUB-PARA) skipped
		ed.selectAndReveal(ed.getViewer().getDocument().getLineOffset(13 - 1), 0);
		((org.eclipse.ui.texteditor.IUpdate) jump).update();
		// The Runnable returned by answerMessageBoxes is run in the finally block even when the
		// wait fails.
		Runnable stop = RunLaunchTest.answerMessageBoxes(new ArrayList<>()); // an "Invalid line" box
		try
		{
			jump.run();
			waitLine(th, 13);
		}
		finally
		{
			stop.run();
		}
		// From the jump target at 13, stepOver runs MOVE CNT TO INP, and INP, PIC X(5), gets "004"
		// padded to "004  ". CNT stays 4 because the jump skipped the remaining ADD at 19 as well
		// as MOVE 1 TO CNT and the PERFORM.
		th.stepOver();
		waitLine(th, 14);
		assertEquals("004  ", display(th, "INP"));
		assertEquals("004", display(th, "CNT"));
	}

	@Test
	public void variablesViewShowsHexRefreshesRemovesAndChangesValues() throws Exception
	{
		ObvivexThread th = debug(RunLaunchTest.config(project, "DBGPROG"));
		// After one stepInto the program stands at 12 with MOVE 1 TO CNT done, so CNT reads "001".
		th.stepInto();
		waitLine(th, 12);
		// The frame's DBGPROG.DATA variable holds the data items: CNT lies under GRP, while INP, a
		// 77 item, is a direct child of DATA.
		ObvivexVariable data = variable(th, "DBGPROG.DATA");
		ObvivexVariable grp = child(data, "GRP");
		ObvivexVariable cnt = child(grp, "CNT");
		assertEquals("001", cnt.getValue().getValueString());
		// the detail pane shows the item's hex dump, the current one after each stop
		ObvivexVariableDetailPane pane = new ObvivexVariableDetailPane();
		// The pane's control is a Composite whose first child is the StyledText with the dump; it
		// lives in its own Shell, which is disposed after the second check.
		StyledText dump = (StyledText) ((Composite) pane.createControl(new Shell())).getChildren()[0];
		// The dump lines begin with an offset column, "0000:", followed by the item's bytes in
		// hex.
		pane.display(new StructuredSelection(child(data, "INP")));
		assertTrue(dump.getText(), dump.getText().startsWith("0000: 20 20 20 20 20"));

		// change a value: accepted when it fits the item, refused otherwise
		ObvivexVariableValueEditor editor = new ObvivexVariableValueEditor();
		// the Change Value dialog assigns what OK confirms, and nothing when cancelled
		Shell window = TestUtil.page().getWorkbenchWindow().getShell();
		// The handler is registered before editVariable opens the modal Set Value dialog. It types
		// 7 and then cancels, so CNT keeps "001".
		Widgets.onShell("Set Value", d -> {
			Widgets.first(d, Text.class, t -> true).setText("7");
			Widgets.press(d, IDialogConstants.CANCEL_ID);
		});
		editor.editVariable(cnt, window);
		assertEquals("001", display(th, "CNT"));
		Widgets.onShell("Set Value", d -> {
			Widgets.first(d, Text.class, t -> true).setText("5");
			Widgets.ok(d);
		});
		// After OK, the variable's own value string is the text as typed, "5", while the
		// debugger's display of CNT is padded to the picture, "005".
		editor.editVariable(cnt, window);
		assertEquals("5", cnt.getValue().getValueString());
		assertEquals("005", display(th, "CNT"));
		editor.saveVariable(cnt, "42", null);
		assertEquals("42", cnt.getValue().getValueString());
		assertEquals("042", display(th, "CNT"));
		// "1234" has four digits and CNT is PIC 9(3), so the value is refused and both readings
		// keep 42.
		editor.saveVariable(cnt, "1234", null);
		assertEquals("42", cnt.getValue().getValueString());
		assertEquals("042", display(th, "CNT"));

		// Refresh re-reads the children; a stop re-reads every item, an 01/77 item too
		new RefreshVariablesAction().run();
		assertEquals("042", child(grp, "CNT").getValue().getValueString());
		// stepOver from 12 runs the whole PERFORM, taking CNT from 42 to 44 and NAM to XYZ.
		// stepInto then runs MOVE CNT TO INP, so INP reads "044  " and the redisplayed dump
		// changes with it.
		th.stepOver();
		waitLine(th, 13);
		th.stepInto();
		waitLine(th, 14);
		assertEquals("044  ", child(data, "INP").getValue().getValueString());
		pane.display(new StructuredSelection(child(data, "INP")));
		assertTrue(dump.getText(), dump.getText().startsWith("0000: 30 34 34 20 20"));
		dump.getShell().dispose();
		// Show as Hexadecimal shows the bytes of every item
		Action hex = new Action("hex", Action.AS_CHECK_BOX) {};
		hex.setChecked(true);
		new ShowVariablesAsHexAction().runWithEvent(hex, null);
		assertEquals("303434", child(grp, "CNT").getValue().getValueString());
		assertEquals("3034342020", child(data, "INP").getValue().getValueString());

		// Add Variable (the name selected in the editor) puts the item in the view; Remove Variable takes it out
		ObvivexEditor ed = (ObvivexEditor) TestUtil.page().getActiveEditor();
		// The selection covers the three characters of NAM in its declaration, and update() lets
		// the action see it. Hex is still on, so the message box shows NAM's value in hex.
		ed.selectAndReveal(ed.getViewer().getDocument().get().indexOf("NAM PIC"), 3);
		AddVariableAction add = new AddVariableAction();
		add.update();
		List<String> shown = new ArrayList<>();
		Runnable stop = RunLaunchTest.answerMessageBoxes(shown);
		try
		{
			pressOk(AddVariableDialog.class, add::run);
		}
		finally
		{
			stop.run();
		}
		assertEquals(Arrays.asList("NAM = 58595A2020"), shown);
		// The added item appears as its own top-level variable, DBGPROG.ADDED, with NAM beneath
		// it.
		ObvivexVariable added = variable(th, "DBGPROG.ADDED");
		assertEquals("58595A2020", child(added, "NAM").getValue().getValueString());
		RemoveVariableAction remove = new RemoveVariableAction();
		// RemoveVariableAction acts on the selection passed to selectionChanged. Removing ADDED
		// leaves only DATA, and RemoveAllVariablesAction leaves the frame with no variables.
		remove.selectionChanged(null, new StructuredSelection(added));
		remove.run();
		assertEquals(Arrays.asList("DBGPROG.DATA"), names(th.getTopStackFrame().getVariables()));
		new RemoveAllVariablesAction().run();
		assertEquals(0, th.getTopStackFrame().getVariables().length);

		// A request still unanswered when the session ends returns (a view's update job that stayed
		// blocked held up every later debug event): a suspend sent while the program waits in ACCEPT.
		th.resume();
		TestUtil.spin(500);
		String name = th.getName();
		ObvivexDebugTarget target = ObvivexDebugTarget.getDefault();
		// putSyncCommand waits for the program's answer, so the suspend is sent from its own
		// thread while ACCEPT blocks. The target is terminated 200 ms later, and the thread must
		// then end within 5 s.
		Thread waiter = new Thread(() -> target.putSyncCommand(new com.veryant.debugger.protocol.CommandSuspend(name)));
		waiter.start();
		TestUtil.spin(200);
		ObvivexDebugTarget.getDefault().terminate();
		assertTrue("waiter returned", TestUtil.waitUntil(() -> !waiter.isAlive(), 5000));
	}

	@Test
	public void displayShowsTheValueAndTheNextVariableOnTheLine() throws Exception
	{
		ObvivexThread th = debug(RunLaunchTest.config(project, "DBGPROG"));
		th.stepInto();
		waitLine(th, 12);
		ObvivexEditor ed = (ObvivexEditor) TestUtil.page().getActiveEditor();
		List<String> shown = new ArrayList<>();
		Runnable stop = RunLaunchTest.answerMessageBoxes(shown);
		try
		{
			// F4: the variable the editor finds in its program tree (built behind the licence check,
			// so given here)
			DisplayVariableEditorAction f4 = (DisplayVariableEditorAction) ed
				.getAction("com.obvivex.plugins.editor.actions.DisplayVariableEditorAction");
			// The declaration is built by hand for NAM with picture X(5); F4 shows NAM's value,
			// "ABC" padded to five characters.
			f4.setSelection(new VarDecl(null, "NAM", 7, null, 5, null, "X(5)", null, null, false, false));
			f4.run();
			// Display Variables on Selected Line: each run shows the next variable of the caret line
			ed.selectAndReveal(ed.getViewer().getDocument().getLineOffset(13 - 1), 0);
			// With the caret on 13, MOVE CNT TO INP, the first run shows CNT and the second INP,
			// each in its own message box. The list is awaited until all three texts are in it.
			DisplayVarsOnSelLineAction onLine = new DisplayVarsOnSelLineAction();
			onLine.run();
			onLine.run();
			assertTrue(TestUtil.waitUntil(() -> shown.size() == 3, 10000));
			assertEquals(Arrays.asList("NAM = ABC  ", "CNT = 001", "INP =      "), shown);
		}
		finally
		{
			stop.run();
		}
	}

	@Test
	public void watchpointStopsWhenItsValueChanges() throws Exception
	{
		ObvivexThread th = debug(RunLaunchTest.config(project, "DBGPROG"));
		ObvivexEditor ed = (ObvivexEditor) TestUtil.page().getActiveEditor();
		// as the monitor dialog makes it for NAM (its line found in the program tree)
		ObvivexWatchpoint wp = new ObvivexWatchpoint("NAM", false, true, source, 7, ed);
		DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(wp);
		List<String> shown = new ArrayList<>();
		Runnable stop = RunLaunchTest.answerMessageBoxes(shown);
		try
		{
			// NAM changes only in MOVE "XYZ" TO NAM at 20, the last statement of SUB-PARA, and the
			// stop comes at 13, the next statement after the PERFORM. The watchpoint's label then
			// carries the new value, and a message box names the variable.
			th.resume();
			waitLine(th, 13);
			assertEquals("DBGPROG.NAM = XYZ  ", wp.toString()); // its label in the Breakpoints view
			assertTrue(TestUtil.waitUntil(() -> !shown.isEmpty(), 5000));
			assertEquals("Monitored variable changed: NAM", shown.get(0));
		}
		finally
		{
			stop.run();
		}
	}

	@Test
	public void debugLaunchOfAClassCompiledWithoutDebugInformationIsRefused() throws Exception
	{
		// This is the same program under another PROGRAM-ID, compiled with the false flag, without
		// debug information.
		IFile plain = TestUtil.write(project.getFile("source/PLAINPRG.cbl"), PROG.replace("DBGPROG", "PLAINPRG"));
		RunLaunchTest.compile(plain, false);
		List<String> messages = new ArrayList<>();
		Runnable stop = RunLaunchTest.answerMessageBoxes(messages);
		try
		{
			// Assigned to the field so that endSession can end the launch if the test fails
			// midway.
			launch = RunLaunchTest.config(project, "PLAINPRG").launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor());
			// The refusal must come as a message box within 10 s. After a further 200 ms, no
			// process and no debug target may exist.
			assertTrue(TestUtil.waitUntil(() -> !messages.isEmpty(), 10000));
			TestUtil.spin(200);
			assertEquals(com.obvivex.plugins.editor.VresourceBundle.getString("debug_info_not_found_msg"), messages.get(0));
			assertEquals(0, launch.getProcesses().length);
			assertNull(ObvivexDebugTarget.getDefault());
		}
		finally
		{
			stop.run();
		}
	}

	@Test
	public void attachToAProgramStartedByHandThroughTheRemoteHostAndPort() throws Exception
	{
		int port;
		// Binding port 0 yields a port that is free at that moment; the socket is closed at once
		// and the port is passed to the child JVM.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		// The class path joins the project's output folder, the -od= setting of the current mode,
		// with the runtime library, so the child runs the DBGPROG compiled in @Before.
		String od = project.getFolder(PluginUtilities.getPersistentProperty(project,
			PluginUtilities.getCurrentSettingMode(project), "-od=")).getLocation().toOSString();
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dvcobol.rundebug=2",
			"-Dvcobol.debug.port=" + port, "-cp", od + File.pathSeparator + PluginUtilities.getObvivexLibraryPath(),
			"com.veryant.obvivex.invoke.Invoke", "DBGPROG").redirectErrorStream(true).start();
		try
		{
			// With a remote host and port set, the launch attaches instead of starting the
			// program. It owns no process, but the first stop is still 11 and the target can
			// disconnect.
			ILaunchConfigurationWorkingCopy wc = RunLaunchTest.config(project, "DBGPROG");
			wc.setAttribute(ObvivexLaunchConfigurationDelegate.REMOTE_HOST_ATTR, "localhost");
			wc.setAttribute(ObvivexLaunchConfigurationDelegate.REMOTE_PORT_ATTR, port);
			ObvivexThread th = debug(wc);
			assertEquals(11, line(th));
			assertEquals(0, launch.getProcesses().length);
			assertTrue(th.getDebugTarget().canDisconnect());
			th.stepInto();
			waitLine(th, 12);
			// The child's standard input is closed right after "hi" is written; ACCEPT reads that
			// line when the program reaches it.
			try (OutputStream in = child.getOutputStream())
			{
				in.write("hi\n".getBytes());
			}
			th.resume();
			assertTrue(TestUtil.waitUntil(() -> !child.isAlive(), 15000));
			assertEquals(0, child.exitValue());
			// The output, with standard error merged into it, is read only after the child has
			// exited.
			assertTrue(new String(child.getInputStream().readAllBytes()).contains("CNT=003 NAM=XYZ   INP=hi"));
		}
		finally
		{
			// destroy in finally ends the child even when an assertion fails.
			child.destroy();
		}
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * Launches the configuration in debug mode; returns the thread once suspended, selected in the
	 * Debug view, and its source open in the COBOL editor.
	 */
	private ObvivexThread debug(ILaunchConfigurationWorkingCopy wc) throws Exception
	{
		// Message boxes opened during the launch are collected into errors. The wait ends as soon
		// as one appears, and the next assertion then fails with their texts instead of waiting
		// out the 30 s.
		List<String> errors = new ArrayList<>();
		Runnable stop = RunLaunchTest.answerMessageBoxes(errors);
		try
		{
			launch = wc.launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor());
			// The one-element array lets the polling lambda hand the thread back.
			ObvivexThread[] th = new ObvivexThread[1];
			assertTrue("suspended", TestUtil.waitUntil(() -> {
				ObvivexDebugTarget t = ObvivexDebugTarget.getDefault();
				th[0] = t == null ? null : ObvivexDebugTarget.getSelectedThread();
				// A thread counts only when line() is positive, because line() gives -1 while the
				// thread runs or has no frame.
				return !errors.isEmpty() || th[0] != null && line(th[0]) > 0;
			}, 30000));
			assertEquals(Arrays.asList(), errors);
			// The wait for the COBOL editor to become active also requires the stop to have opened
			// the program's source.
			assertTrue("source shown", TestUtil.waitUntil(() -> TestUtil.page().getActiveEditor() instanceof ObvivexEditor, 10000));
			return th[0];
		}
		finally
		{
			stop.run();
		}
	}

	private static int line(ObvivexThread th)
	{
		try
		{
			// Any exception from the debug model yields -1, the same result as a running thread.
			return th.isSuspended() && th.getTopStackFrame() != null ? th.getTopStackFrame().getLineNumber() : -1;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * Waits for the stop at line n, for the variables the target asks for after the stop (its
	 * own synchronous command; another sent meanwhile could take its answer), and for the editor to
	 * show the stop (the debugger puts the caret on that line, over one the test may set).
	 */
	private static void waitLine(ObvivexThread th, int n)
	{
		// The waitUntil result is ignored, so after 15 s the assertEquals reports the line
		// actually reached. The wait also requires this thread to be selected and the editor's
		// selection to start on document line n - 1.
		TestUtil.waitUntil(() -> {
			try
			{
				return line(th) == n && th.getTopStackFrame().hasVariables() && ObvivexDebugTarget.getSelectedThread() == th
					&& TestUtil.page().getActiveEditor() instanceof ObvivexEditor && ((org.eclipse.jface.text.ITextSelection) ((ObvivexEditor) TestUtil
						.page().getActiveEditor()).getSelectionProvider().getSelection()).getStartLine() == n - 1;
			}
			catch (Exception e)
			{
				return false;
			}
		}, 15000);
		assertEquals(n, line(th));
	}

	private static TextSelection lineSelection(ObvivexEditor ed, int line) throws Exception
	{
		IDocument doc = ed.getViewer().getDocument();
		// A 1-based line becomes a zero-length selection at its start, the form the toggle and
		// run-to-line targets read.
		return new TextSelection(doc, doc.getLineOffset(line - 1), 0);
	}

	private static List<Integer> breakpointLines()
	{
		List<Integer> lines = new ArrayList<>();
		for (IBreakpoint b : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("ObvivexDebugModel"))
			if (b instanceof ObvivexBreakpoint)
				lines.add(((ObvivexBreakpoint) b).getLineNumber());
		// Only ObvivexBreakpoint instances are collected, sorted in natural order so that the
		// result does not depend on the manager's order.
		lines.sort(null);
		return lines;
	}

	/** The value the debugger shows for a name (CommandDisplay, as the display actions send it). */
	private static String display(ObvivexThread th, String name) throws Exception
	{
		// CommandDisplay is sent synchronously for the thread's current program, and the string
		// value of the answer is returned; the cast fails if another kind of response comes back.
		com.veryant.debugger.protocol.ResponseDisplay rd = (com.veryant.debugger.protocol.ResponseDisplay) ObvivexDebugTarget
			.getDefault().putSyncCommand(new com.veryant.debugger.protocol.CommandDisplay(th.getName(), th.getProgName(),
				ObvivexDebugTarget.varNameToVariableIdentifier(name), false, false));
		return rd.getStringValue();
	}

	private static ObvivexVariable variable(ObvivexThread th, String name) throws Exception
	{
		for (IVariable v : th.getTopStackFrame().getVariables())
			if (v.getName().equals(name))
				return (ObvivexVariable) v;
		// On failure, the names actually present go into the message.
		throw new AssertionError(name + " not in " + names(th.getTopStackFrame().getVariables()));
	}

	private static ObvivexVariable child(ObvivexVariable v, String name) throws Exception
	{
		for (IVariable c : v.getValue().getVariables())
			if (c.getName().equals(name))
				return (ObvivexVariable) c;
		throw new AssertionError(name + " not in " + names(v.getValue().getVariables()));
	}

	private static List<String> names(IVariable[] vars) throws Exception
	{
		List<String> names = new ArrayList<>();
		for (IVariable v : vars)
			names.add(v.getName());
		return names;
	}

	private static String console(IProcess process)
	{
		org.eclipse.ui.console.IConsole c = DebugUITools.getConsole(process);
		// Gives "" while the process has no console, so polling callers simply try again.
		return c == null ? "" : ((org.eclipse.ui.console.TextConsole) c).getDocument().get();
	}

	/** Runs the action that opens a dialog of the given class, and presses OK in it once it shows. */
	private static void pressOk(Class<? extends org.eclipse.jface.dialogs.Dialog> type, Runnable action)
	{
		// Display.getCurrent() ties pressOk to the UI thread. The first tick is scheduled before
		// action.run because the action opens a modal dialog and returns only once it closes, and
		// the dialog's event loop runs the timer. Each tick looks for a shell whose data is a
		// dialog of the type and presses OK once; otherwise it reschedules itself 100 ms later.
		Display display = Display.getCurrent();
		Runnable[] tick = new Runnable[1];
		tick[0] = () -> {
			for (Shell s : display.getShells())
			{
				Object d = s.getData();
				if (type.isInstance(d))
				{
					try
					{
						// Dialog declares okPressed as protected, so it is made accessible and
						// called reflectively; invoke still runs a subclass's override.
						java.lang.reflect.Method ok = org.eclipse.jface.dialogs.Dialog.class.getDeclaredMethod("okPressed");
						ok.setAccessible(true);
						ok.invoke(d);
					}
					catch (ReflectiveOperationException e)
					{
						throw new IllegalStateException(e);
					}
					return;
				}
			}
			display.timerExec(100, tick[0]);
		};
		display.timerExec(100, tick[0]);
		action.run();
	}
}
