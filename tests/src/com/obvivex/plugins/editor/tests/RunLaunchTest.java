package com.obvivex.plugins.editor.tests;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.console.TextConsole;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.iscobol.compiler.OptionList;
import com.iscobol.compiler.Pcc;
import com.obvivex.plugins.editor.debug.ObvivexProcess;
import com.obvivex.plugins.editor.launch.ObvivexLaunchConfigurationDelegate;
import com.obvivex.plugins.editor.util.ErrorsExt;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.veryant.obvivex.compiler.CompilerSettings;
import com.veryant.obvivex.compiler.lookup.ConcreteItem;
import com.veryant.obvivex.compiler.lookup.Lookup;

/** Running a compiled program from a COBOL launch configuration. */
public class RunLaunchTest
{
	private static final String PROG = String.join("\n",
		"       IDENTIFICATION DIVISION.",
		"       PROGRAM-ID. RUNPROG.",
		"       DATA DIVISION.",
		"       WORKING-STORAGE SECTION.",
		"       77 ARGS PIC X(20).",
		"       77 ENVV PIC X(20).",
		"       PROCEDURE DIVISION.",
		"       MAIN.",
		"           ACCEPT ARGS FROM COMMAND-LINE.",
		"           ACCEPT ENVV FROM ENVIRONMENT \"OBVX_TEST\".",
		"           DISPLAY \"ARGS=\" ARGS \"ENV=\" ENVV.",
		"           STOP RUN.", "");

	@BeforeClass
	public static void noAutoBuild() throws Exception
	{
		autoBuild(false);
	}

	@AfterClass
	public static void autoBuildBack() throws Exception
	{
		autoBuild(true);
	}

	@Test
	public void runShowsDisplayOutputWithArgumentsAndEnvironment() throws Exception
	{
		IProject p = TestUtil.cobolProject("RunJob");
		compile(TestUtil.write(p.getFile("source/RUNPROG.cbl"), PROG), true);
		ILaunchConfigurationWorkingCopy wc = config(p, "RUNPROG");
		wc.setAttribute(ObvivexLaunchConfigurationDelegate.ARGUMENTS_ATTR, "one two");
		wc.setAttribute(ObvivexLaunchConfigurationDelegate.ENV_VAR_ATTR, Arrays.asList("OBVX_TEST=from-env"));
		ILaunch launch = wc.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());
		IProcess process = launch.getProcesses()[0];
		assertTrue(TestUtil.waitUntil(process::isTerminated, 30000));
		// The process is an ObvivexProcess only because the configuration names the plug-in's
		// process factory.
		assertTrue(process instanceof ObvivexProcess);
		// The console text can still be arriving after the process ends, so the wait is for the
		// last label, "ENV=", and not just for the console to exist.
		assertTrue(TestUtil.waitUntil(() -> DebugUITools.getConsole(process) != null
			&& ((TextConsole) DebugUITools.getConsole(process)).getDocument().get().contains("ENV="), 10000));
		// ARGS is PIC X(20), so "one two" (7 characters) is padded with 13 spaces before "ENV=".
		// Trim removes the padding of ENVV, and dropping \r makes either line ending compare
		// equal.
		assertEquals("ARGS=one two             ENV=from-env",
			((TextConsole) DebugUITools.getConsole(process)).getDocument().get().trim().replace("\r", ""));
	}

	@Test
	public void aProgramClassThatDoesNotExistIsReportedAndTheLaunchDropped() throws Exception
	{
		IProject p = TestUtil.cobolProject("RunJob");
		List<String> messages = new ArrayList<>();
		Runnable stop = answerMessageBoxes(messages);
		try
		{
			ILaunch launch = config(p, "NOSUCHPROG").launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());
			assertTrue(TestUtil.waitUntil(() -> !messages.isEmpty(), 10000));
			// Gives the launch time to drop itself after its message box is answered, before its
			// processes and registration are checked.
			TestUtil.spin(200);
			assertTrue(messages.get(0), messages.get(0).startsWith("Class 'NOSUCHPROG' "));
			assertEquals(0, launch.getProcesses().length);
			assertFalse(Arrays.asList(DebugPlugin.getDefault().getLaunchManager().getLaunches()).contains(launch));
		}
		finally
		{
			// Runs even when an assertion fails; otherwise the timer would keep answering the
			// boxes of later tests.
			stop.run();
		}
	}

	// ---------------------------------------------------------------- helpers shared by the run/debug tests

	/**
	 * The builder compiles behind the licence check, which refuses, and reports it in message boxes;
	 * the tests compile their programs themselves, so the automatic build is off while they run.
	 */
	static void autoBuild(boolean on) throws Exception
	{
		TestUtil.autoBuild(on);
		if (on) // the build that follows reports the licence refusal in message boxes
		{
			// Turning the build back on starts a build whose licence refusal opens message boxes.
			// They are answered and their texts discarded.
			Runnable stop = answerMessageBoxes(new ArrayList<>());
			// Lets the build job be scheduled first; before that the job family is already empty
			// and the wait would end at once.
			TestUtil.spin(500);
			// A timeout is not treated as a failure; the result is ignored.
			TestUtil.waitUntil(() -> org.eclipse.core.runtime.jobs.Job.getJobManager()
				.find(org.eclipse.core.resources.ResourcesPlugin.FAMILY_AUTO_BUILD).length == 0, 60000);
			stop.run();
		}
	}

	/** A COBOL launch configuration of the program class in the project, as the Run tab saves it. */
	static ILaunchConfigurationWorkingCopy config(IProject p, String progName) throws Exception
	{
		ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationWorkingCopy wc = lm.getLaunchConfigurationType(ObvivexLaunchConfigurationDelegate.ID)
			.newInstance(null, progName + System.nanoTime());
		wc.setAttribute(ObvivexLaunchConfigurationDelegate.PROJECTNAME_ATTR, p.getName());
		wc.setAttribute(ObvivexLaunchConfigurationDelegate.PROGNAME_ATTR, progName);
		wc.setAttribute("process_factory_id", "com.obvivex.plugins.processFactory");
		return wc;
	}

	/**
	 * Compiles the source just behind the licence check: Pcc.run with the options the builder hands
	 * to PluginUtilities.pccRun (the project's options of the current mode; the -od= folder as the
	 * output), then javac of
	 * the generated class into that folder. Without debug, the -d/-dx options are left out.
	 */
	static void compile(IFile src, boolean debug) throws Exception
	{
		IProject p = src.getProject();
		String mode = PluginUtilities.getCurrentSettingMode(p);
		IFolder out = p.getFolder(PluginUtilities.getPersistentProperty(p, mode, "-od="));
		List<String> opts = new ArrayList<>();
		for (java.util.Enumeration<?> e = OptionList.getAllOptionKeys(false); e.hasMoreElements();)
		{
			String key = e.nextElement().toString(), v = PluginUtilities.getPersistentProperty(p, mode, key);
			// Skipped: unchecked options, directory and path options (the output folder goes to
			// Pcc.run separately), and -d/-dx unless debug is set.
			if (v != null && !v.equals("___obvivex.option.false") && !OptionList.valueIsDirectory(key)
				&& !OptionList.valueIsPath(key) && (debug || !key.equals("-d") && !key.equals("-dx")))
				opts.add(OptionList.hasValue(key) ? key + v : key);
		}
		OptionList ol = new OptionList(opts.toArray(new String[0]));
		Lookup.getDefault().addItem(ConcreteItem.create(CompilerSettings.class, new CompilerSettings(ol)));
		// Counters are reset before every compile, since all tests share one JVM.
		Pcc.resetAllCounters();
		String od = out.getLocation().toOSString();
		// The generated source is expected at od/<class name>.java; javac below reads it from
		// there.
		Pcc pcc = Pcc.run(src.getLocation().toOSString(), od + File.separator, ol, null, new ErrorsExt(false), null, true, null);
		// Uses the javac of the running Java. inheritIO puts compiler messages in the test log.
		Process javac = new ProcessBuilder(System.getProperty("java.home") + "/bin/javac", "-nowarn", "-cp",
			PluginUtilities.getObvivexLibraryPath(), "-d", od, od + File.separator + pcc.getClassName() + ".java")
			.inheritIO().start();
		assertEquals("javac", 0, javac.waitFor());
		// Refreshes the folder so the workspace sees the new class files before the launch.
		out.refreshLocal(IFolder.DEPTH_INFINITE, null);
	}

	/**
	 * Answers OK to every SWT message box that opens until the returned runnable is run, and keeps
	 * their texts. The box runs a nested GTK loop; a timer inside that loop sends it the OK response.
	 */
	static Runnable answerMessageBoxes(List<String> messages)
	{
		// Must be called on the UI thread; getCurrent is null elsewhere.
		Display display = Display.getCurrent();
		// Single-element arrays let the lambda keep state; tick[0] lets it schedule itself again.
		boolean[] stopped = new boolean[1];
		Object[] last = new Object[1];
		Runnable[] tick = new Runnable[1];
		tick[0] = () -> {
			if (stopped[0])
				return;
			try
			{
				// modalDialog is an internal field of the SWT Display. It and the GTK OS class tie
				// this helper to SWT on GTK.
				java.lang.reflect.Field f = Display.class.getDeclaredField("modalDialog");
				f.setAccessible(true);
				Object dialog = f.get(display);
				// The same box can still be open on the next tick; comparing with last records and
				// answers it once.
				if (dialog instanceof MessageBox && dialog != last[0])
				{
					last[0] = dialog;
					messages.add(((MessageBox) dialog).getMessage());
					java.lang.reflect.Field h = MessageBox.class.getDeclaredField("handle");
					h.setAccessible(true);
					Class<?> os = Class.forName("org.eclipse.swt.internal.gtk.OS", true, Display.class.getClassLoader());
					os.getMethod("g_signal_emit_by_name", long.class, byte[].class, long.class).invoke(null,
						h.getLong(dialog), "response\0".getBytes(), -5L /* GTK_RESPONSE_OK */);
				}
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException(e);
			}
			// Polls every 100 ms. Stopping only sets the flag, and the next tick then returns
			// without rescheduling.
			display.timerExec(100, tick[0]);
		};
		display.timerExec(100, tick[0]);
		return () -> stopped[0] = true;
	}
}
