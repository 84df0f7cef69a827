/*
 * Starts a RemoteCompiler server from the libraries bundle's jar as a child Java process on a free
 * loopback port, configured with one preprocessor, a shell script written here that upper-cases
 * its input. The tests then drive the project settings dialog, the Remote Compiler preference
 * page, and full builds on a background thread, reading the platform log and the plug-in console.
 * dir, server, port and savedJavac are set once in startServer and used by the helpers; stopServer
 * kills the process and restores the javac path. Modal dialogs are driven by onNextDialog, which
 * must be called before the click that opens the dialog; a failure inside a driver is kept in
 * driverFailure until checkDriver rethrows it.
 */
package com.obvivex.plugins.editor.tests;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.iscobol.compiler.remote.server.PreProcessor;
import com.iscobol.compiler.remote.server.RemoteCompiler;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.preferences.RemoteCompilerPreferencePage;
import com.obvivex.plugins.editor.util.PluginUtilities;

/**
 * Remote compile: the project's remote compiler settings, the Remote Compiler
 * preference page, and the build's remote preprocessing against the server stand-in, started here
 * as a child process on a free loopback port with a preprocessor script written by the test.
 */
public class RemoteCompileTest
{
	/**
	 * The stored value of an enabled remote compiler option; the settings assertions and
	 * remoteProject compare against and write exactly this string.
	 */
	private static final String TRUE = "___obvivex.option.true";
	private static File dir;
	private static Process server;
	private static int port;
	private static String savedJavac;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Holds the script, the server's XML file and the "started" marker file used by the cancel
		// test.
		dir = Files.createTempDirectory("rctest").toFile();
		File script = new File(dir, "pp.sh");
		// pp.sh IN OUT STARTED [-e ERR] [-l LST]: upper-cases IN into OUT; a source that says "slow"
		// first creates STARTED and waits a minute
		Files.write(script.toPath(), ("#!/bin/sh\nin=$1; out=$2; started=$3; shift 3\n"
			+ "while [ $# -gt 0 ]; do case $1 in\n"
			+ " -e) echo 'E1 remote error' > \"$2\";;\n"
			+ " -l) echo 'L1 remote listing' > \"$2\";;\n"
			+ "esac; shift 2; done\n"
			+ "if grep -q slow \"$in\"; then : > \"$started\"; sleep 60; fi\n"
			+ "echo \"upper ran on $(basename \"$in\")\"\n"
			+ "tr a-z A-Z < \"$in\" > \"$out\"\n").getBytes(StandardCharsets.US_ASCII));
		script.setExecutable(true);
		// Port 0 makes the system pick a free port; the socket closes at once so the server
		// process can bind that port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			port = s.getLocalPort();
		}
		File conf = new File(dir, "server.xml");
		// The preProcessor helper wraps options in one option element, so the closing and opening
		// tags inside this string split it into three: the fixed arguments, then "-e" kept only
		// when errors are requested and "-l" only when listings are.
		Files.write(conf.toPath(), ("<remoteCompiler portNumber=\"" + port + "\" hostName=\"127.0.0.1\" outputFolder=\""
			+ new File(dir, "out") + "\" cleanOutputFolderWhenExit=\"true\">\n"
			+ preProcessor("upper", script, "${inputfile} ${outputfile} " + new File(dir, "started")
				+ "</option><option if=\"error\">-e ${errorfile}</option><option if=\"listing\">-l ${listfile}")
			+ "</remoteCompiler>\n").getBytes(StandardCharsets.UTF_8));
		// FileLocator.toFileURL resolves the jar inside the bundle to a real file path that the
		// child process can use on its classpath.
		String jar = new File(FileLocator.toFileURL(
			Platform.getBundle("com.obvivex.plugins.libraries").getEntry("lib/obvivex.jar")).getPath()).getPath();
		// Error output is merged into standard output so the reader thread sees every line the
		// server prints.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", jar,
			RemoteCompiler.class.getName(), conf.getPath()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		StringBuilder seen = new StringBuilder();
		// A daemon thread drains the server's output into seen, locking it because the test thread
		// reads it while waiting for the listening line.
		Thread reader = new Thread(() -> {
			try
			{
				for (String line; (line = out.readLine()) != null;)
					synchronized (seen)
					{
						seen.append(line).append('\n');
					}
			}
			catch (Exception e)
			{
			}
		});
		reader.setDaemon(true);
		reader.start();
		// Waits up to 20 seconds for the server to report its address before any test may connect.
		assertTrue(TestUtil.waitUntil(() -> {
			synchronized (seen)
			{
				return seen.indexOf("listening on 127.0.0.1:" + port) >= 0;
			}
		}, 20000));
		TestUtil.autoBuild(false); // each test builds when it means to
		// The builder asks for the javac compiler first; the user sets it on the preference page.
		IPreferenceStore store = ObvivexEditorPlugin.getDefault().getPreferenceStore();
		// Saved so stopServer can put back the user's javac path afterwards.
		savedJavac = store.getString("obvivex.compiler.javac");
		store.setValue("obvivex.compiler.javac", new File(System.getProperty("java.home"), "bin/javac").getPath());
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		// Auto-build is set back to on, not to whatever it was before the class ran.
		TestUtil.autoBuild(true);
		if (server != null)
			server.destroy();
		ObvivexEditorPlugin.getDefault().getPreferenceStore().setValue("obvivex.compiler.javac", savedJavac);
	}

	/**
	 * options are inserted without escaping, which is what lets startServer embed extra option
	 * tags.
	 */
	private static String preProcessor(String name, File exe, String options)
	{
		return "<preProcessor name=\"" + name + "\" executable=\"" + exe + "\"><optionList><option>" + options
			+ "</option></optionList></preProcessor>\n";
	}

	// ---- "Use remote compiler" + Configure on the project's settings page

	@Test
	public void projectSettingsConfigureStoresAndReloadsTheRemoteCompilerSettings() throws Throwable
	{
		IProject p = TestUtil.cobolProject("RcSettings");
		PreferenceDialog pd = propertyDialog(p);
		try
		{
			// Only a visible button with this label counts.
			Button use = visibleButton(pd.getShell(), "Use remote compiler");
			use.setSelection(true);
			// setSelection fires no event, so the Selection listener is notified by hand to enable
			// the remote settings.
			use.notifyListeners(SWT.Selection, null);
			// Registered before Configure is clicked: the click opens the dialog modally, and this
			// driver runs from a timer inside that dialog's event loop.
			onNextDialog("Remote Compiler Configuration", shell -> {
				List<Text> t = texts(shell);
				t.get(0).setText("127.0.0.1");
				// 70000 lies outside the port range of 0 to 65535, so OK must be refused while the
				// dialog stays open.
				t.get(1).setText("70000");
				pressOkRefused(shell);
				t.get(1).setText(String.valueOf(port));
				click(button(shell, "Use this list of preprocessors"));
				// The inner name dialog is registered before Add... is clicked, which opens it
				// with no title filter.
				onNextDialog(null, in -> {
					texts(in).get(0).setText("upper");
					press(in, IDialogConstants.OK_ID);
				});
				click(button(shell, "Add..."));
				click(button(shell, "Get error files"));
				press(shell, IDialogConstants.OK_ID);
			});
			// Picks the Configure... button that comes after the check box among its siblings,
			// then runs the driver registered above.
			click(nextButton(use, "Configure..."));
			// Rethrows anything the driver caught, now that the configuration dialog has closed.
			checkDriver();
			press(pd.getShell(), IDialogConstants.OK_ID);
		}
		finally
		{
			if (pd.getShell() != null)
				pd.close();
		}
		// Settings are stored per setting mode, so every read uses the project's current one.
		String mode = PluginUtilities.getCurrentSettingMode(p);
		assertEquals(TRUE, PluginUtilities.getPersistentProperty(p, mode, "obvivex.rc.en"));
		assertEquals("127.0.0.1", PluginUtilities.getPersistentProperty(p, mode, "obvivex.rc.host"));
		assertEquals(String.valueOf(port), PluginUtilities.getPersistentProperty(p, mode, "obvivex.rc.port"));
		assertEquals("upper", PluginUtilities.getPersistentProperty(p, mode, "obvivex.rc.pplist"));
		assertEquals(TRUE, PluginUtilities.getPersistentProperty(p, mode, "obvivex.rc.generr"));

		pd = propertyDialog(p);
		try
		{
			Button use = visibleButton(pd.getShell(), "Use remote compiler");
			assertTrue(use.getSelection());
			// The lambda can't assign locals, so it records the shown values in this array for the
			// assertion after the dialog closes.
			String[] shown = new String[4];
			onNextDialog("Remote Compiler Configuration", shell -> {
				shown[0] = texts(shell).get(0).getText();
				shown[1] = texts(shell).get(1).getText();
				shown[2] = String.join(",", lists(shell).get(0).getItems());
				shown[3] = String.valueOf(button(shell, "Get error files").getSelection());
				press(shell, IDialogConstants.CANCEL_ID);
			});
			click(nextButton(use, "Configure..."));
			checkDriver();
			assertArrayEquals(new String[] { "127.0.0.1", String.valueOf(port), "upper", "true" }, shown);
		}
		finally
		{
			pd.close();
		}
	}

	// ---- the Remote Compiler preference page edits the server's XML file

	@Test
	public void preferencePageWritesTheServerFileAndRefusesInvalidHostOrPort() throws Exception
	{
		File conf = new File(dir, "page.xml");
		Files.write(conf.toPath(), ("<remoteCompiler portNumber=\"12000\" hostName=\"127.0.0.1\">"
			+ preProcessor("upper", new File(dir, "pp.sh"), "${inputfile} ${outputfile}") + "</remoteCompiler>")
			.getBytes(StandardCharsets.UTF_8));
		IPreferenceStore store = ObvivexEditorPlugin.getDefault().getPreferenceStore();
		// had and saved let the finally block restore the conffile key exactly, including removing
		// it if it was never set.
		boolean had = store.contains("obvivex.remotecompiler.conffile");
		String saved = store.getString("obvivex.remotecompiler.conffile");
		store.setValue("obvivex.remotecompiler.conffile", conf.getPath());
		try
		{
			PreferenceDialog pd = PreferencesUtil.createPreferenceDialogOn(shell(),
				"com.obvivex.plugins.editor.preferences.RemoteCompilerPreferencePage", null, null);
			pd.setBlockOnOpen(false);
			pd.open();
			RemoteCompilerPreferencePage page = (RemoteCompilerPreferencePage) pd.getSelectedPage();
			// The page's fields are private, so they are read through reflection by their declared
			// names.
			Text host = field(page, "hostTxt"), portTxt = field(page, "portTxt");
			assertEquals("127.0.0.1", host.getText());
			assertEquals("12000", portTxt.getText());
			assertArrayEquals(new String[] { "upper" }, ((org.eclipse.swt.widgets.List) field(page, "ppList")).getItems());

			// Each invalid entry must turn the page invalid with its own message; "bad host!"
			// fails the host check, and 70000 then fails the port check.
			host.setText("bad host!");
			assertFalse(page.isValid());
			assertEquals("Invalid host name.", page.getErrorMessage());
			host.setText("localhost");
			portTxt.setText("70000");
			assertFalse(page.isValid());
			assertEquals("Invalid port number.", page.getErrorMessage());
			portTxt.setText("12001");
			assertTrue(page.isValid());
			((Text) field(page, "outFolderTxt")).setText(new File(dir, "rcout").getPath());
			press(pd.getShell(), IDialogConstants.OK_ID);
		}
		finally
		{
			if (had)
				store.setValue("obvivex.remotecompiler.conffile", saved);
			else
				store.setToDefault("obvivex.remotecompiler.conffile");
		}
		// the server reads what the page wrote
		RemoteCompiler rc = RemoteCompiler.load(conf, null);
		assertEquals(12001, rc.getPortNumber());
		assertEquals("localhost", rc.getHostName());
		assertEquals(new File(dir, "rcout").getPath(), rc.getOutputFolder());
		PreProcessor[] pps = rc.getPreProcessors();
		assertEquals(1, pps.length);
		assertEquals(new File(dir, "pp.sh").getAbsolutePath(), pps[0].getExecutable().getPath());
		assertEquals("${inputfile} ${outputfile}", pps[0].getOptionList().getOptions()[0].getValue());
	}

	// ---- a build with the remote compiler

	@Test
	public void buildPreprocessesOnTheServerBeforeTheLicenceCheck() throws Exception
	{
		// ALL is what "Use all preprocessors", the dialog's default, stores
		IProject p = remoteProject("RcBuild", "ALL", false);
		source(p, "       program-id. prog.\n");
		List<String> log = new ArrayList<>();
		build(p, new NullProgressMonitor(), log, null);
		// The server returns the upper-cased source into the translated folder under the
		// upper-cased program name.
		assertEquals("       PROGRAM-ID. PROG.\n", read(PluginUtilities.getTranslatedFolder(p).getFile("PROG.cbl")));
		String mode = PluginUtilities.getCurrentSettingMode(p);
		// The error and listing files land in the folders named by the project's -eo= and -lo=
		// properties.
		assertEquals("E1 remote error\n", read(p.getFile(PluginUtilities.getPersistentProperty(p, mode, "-eo=") + "/PROG.err")));
		assertEquals("L1 remote listing\n", read(p.getFile(PluginUtilities.getPersistentProperty(p, mode, "-lo=") + "/PROG.lst")));
		// The script's echo line reaches the plug-in console, so the server really ran the
		// preprocessor.
		assertTrue(TestUtil.waitUntil(() -> console().contains("upper ran on PROG.cbl"), 10000));
		// the translated source then goes to the local compiler, which runs the licence check
		assertEquals(java.util.Arrays.asList("No valid product licence was found."), log);

		// with -eo= and -lo= off, the returned files land beside the source
		PluginUtilities.removePersistentProperty(p, mode, "-eo=");
		PluginUtilities.removePersistentProperty(p, mode, "-lo=");
		build(p, new NullProgressMonitor(), log, null);
		assertEquals("E1 remote error\n", read(PluginUtilities.getSourceFolder(p).getFile(new org.eclipse.core.runtime.Path("PROG.err"))));
		assertEquals("L1 remote listing\n", read(PluginUtilities.getSourceFolder(p).getFile(new org.eclipse.core.runtime.Path("PROG.lst"))));
	}

	@Test
	public void cancelDuringARemoteCompileReturnsAndStopsThePolling() throws Exception
	{
		// The source contains "slow", so the script creates the started file and then sleeps for a
		// minute.
		IProject p = remoteProject("RcCancel", "upper", false);
		source(p, "       program-id. slow.\n");
		File started = new File(dir, "started");
		NullProgressMonitor monitor = new NullProgressMonitor();
		List<String> log = new ArrayList<>();
		boolean[] interruptedLater = new boolean[1];
		// The first runnable waits for the started file, then cancels the monitor while the remote
		// call is still waiting; the second runs in the build thread after the build returns.
		build(p, monitor, log, () -> {
			assertTrue(TestUtil.waitUntil(started::exists, 20000));
			monitor.setCanceled(true);
		}, () -> {
			// after the build has returned, nothing may interrupt its thread any more
			Thread.interrupted();
			try
			{
				Thread.sleep(2500);
			}
			catch (InterruptedException e)
			{
				interruptedLater[0] = true;
			}
		});
		// A cancelled remote compile is still logged as a failed remote compilation.
		assertTrue(log.toString(), log.stream().anyMatch(m -> m.startsWith("The remote compilation failed")));
		assertFalse("the build thread is still being interrupted after the cancelled build returned", interruptedLater[0]);
	}

	@Test
	public void remoteCompileFailuresAreReported() throws Exception
	{
		IProject p = remoteProject("RcFail", "upper", false);
		source(p, "       program-id. prog.\n");
		String mode = PluginUtilities.getCurrentSettingMode(p);
		List<String> log = new ArrayList<>();
		// server not running
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			PluginUtilities.setPersistentProperty(p, mode, "obvivex.rc.port", String.valueOf(s.getLocalPort()));
		}
		build(p, new NullProgressMonitor(), log, null);
		assertEquals(1, log.size());
		assertTrue(log.get(0), log.get(0).startsWith("The remote compilation failed: "));
		// unknown preprocessor name
		PluginUtilities.setPersistentProperty(p, mode, "obvivex.rc.port", String.valueOf(port));
		// One unknown name in the list fails the whole remote step, and the server names it in its
		// reply.
		PluginUtilities.setPersistentProperty(p, mode, "obvivex.rc.pplist", "upper,nosuch");
		log.clear();
		build(p, new NullProgressMonitor(), log, null);
		assertEquals(1, log.size());
		assertTrue(log.get(0), log.get(0).startsWith("The remote compilation failed unknown preprocessor: nosuch"));
		assertTrue(TestUtil.waitUntil(() -> console().contains("unknown preprocessor: nosuch"), 10000));
		// compile on the server: its compiler is licensed like the local one
		PluginUtilities.setPersistentProperty(p, mode, "obvivex.rc.pplist", "upper");
		// With class generation on, the server's compiler runs and refuses for the missing
		// licence.
		PluginUtilities.setPersistentProperty(p, mode, "obvivex.rc.genclass", TRUE);
		log.clear();
		build(p, new NullProgressMonitor(), log, null);
		assertEquals(1, log.size());
		assertTrue(log.get(0), log.get(0).contains("no valid product licence was found"));
		assertTrue(TestUtil.waitUntil(() -> console().contains("compile on server refused: no valid product licence was found"), 10000));
	}

	// ---- helpers

	private static IProject remoteProject(String name, String ppList, boolean genClass) throws Exception
	{
		// Enables the remote compiler on the given port and asks for error and listing files;
		// genClass adds class generation on the server.
		IProject p = TestUtil.cobolProject(name);
		String mode = PluginUtilities.getCurrentSettingMode(p);
		PluginUtilities.setPersistentProperty(p, mode, "obvivex.rc.en", TRUE);
		PluginUtilities.setPersistentProperty(p, mode, "obvivex.rc.host", "127.0.0.1");
		PluginUtilities.setPersistentProperty(p, mode, "obvivex.rc.port", String.valueOf(port));
		PluginUtilities.setPersistentProperty(p, mode, "obvivex.rc.pplist", ppList);
		PluginUtilities.setPersistentProperty(p, mode, "obvivex.rc.generr", TRUE);
		PluginUtilities.setPersistentProperty(p, mode, "obvivex.rc.genlist", TRUE);
		if (genClass)
			PluginUtilities.setPersistentProperty(p, mode, "obvivex.rc.genclass", TRUE);
		return p;
	}

	private static void source(IProject p, String text) throws Exception
	{
		TestUtil.write(PluginUtilities.getSourceFolder(p).getFile(new org.eclipse.core.runtime.Path("PROG.cbl")), text);
	}

	private static String read(IFile f) throws Exception
	{
		// ISO-8859-1 maps each byte to one character, so the returned text matches the file byte
		// for byte.
		return new String(Files.readAllBytes(f.getLocation().toFile().toPath()), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Project > Build as a background build runs it; collects the messages logged meanwhile.
	 * whileRunning runs on the UI thread during the build, afterwards in the build thread after it.
	 */
	private static void build(IProject p, NullProgressMonitor monitor, List<String> log, Runnable whileRunning,
		Runnable... afterwards) throws Exception
	{
		// Messages are added under the list's lock because the build thread logs while the test
		// thread may read.
		ILogListener l = (status, plugin) -> {
			synchronized (log)
			{
				log.add(status.getMessage());
			}
		};
		Platform.addLogListener(l);
		try
		{
			// The build runs on its own thread so the calling thread stays free for whileRunning,
			// such as cancelling the monitor.
			Thread t = new Thread(() -> {
				try
				{
					p.build(IncrementalProjectBuilder.FULL_BUILD, monitor);
				}
				catch (OperationCanceledException e)
				{
				}
				catch (Exception e)
				{
					synchronized (log)
					{
						log.add(e.toString());
					}
				}
				// afterwards runs in the build thread only once p.build has returned or thrown.
				for (Runnable r : afterwards)
					r.run();
			});
			t.start();
			if (whileRunning != null)
				whileRunning.run();
			// Fails if the build thread is still alive after 30 seconds.
			assertTrue("build still running", TestUtil.waitUntil(() -> !t.isAlive(), 30000));
		}
		finally
		{
			Platform.removeLogListener(l);
		}
	}

	private static String console()
	{
		return ObvivexEditorPlugin.getDefault().getConsole().getDocument().get();
	}

	private static Shell shell()
	{
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	private static PreferenceDialog propertyDialog(IProject p)
	{
		PreferenceDialog pd = PreferencesUtil.createPropertyDialogOn(shell(), p,
			"com.obvivex.plugins.editor.wizards.ProjectSettingsPage2", null, null);
		pd.setBlockOnOpen(false);
		pd.open();
		return pd;
	}

	/**
	 * Set by a dialog driver that threw, and read and cleared by checkDriver.
	 */
	private static Throwable driverFailure;

	private static void checkDriver() throws Throwable
	{
		Throwable t = driverFailure;
		driverFailure = null;
		if (t != null)
			throw t;
	}

	/** Runs driver on the next dialog shell that opens (title null: any new one). */
	private static void onNextDialog(String title, Consumer<Shell> driver)
	{
		Display d = Display.getCurrent();
		// Shells already open at registration are ignored, so only a dialog opened afterwards can
		// match.
		List<Shell> before = java.util.Arrays.asList(d.getShells());
		Runnable[] poll = new Runnable[1];
		// Checks every 50 ms and reschedules itself until a new visible shell with the wanted
		// title appears, then runs the driver once and stops.
		poll[0] = () -> {
			for (Shell s : d.getShells())
				if (!before.contains(s) && s.isVisible() && (title == null || title.equals(s.getText())))
				{
					try
					{
						driver.accept(s);
					}
					catch (Throwable t)
					{
						driverFailure = t; // reported by the test once the dialog is closed
						s.close();
					}
					return;
				}
			d.timerExec(50, poll[0]);
		};
		d.timerExec(50, poll[0]);
	}

	/** OK is refused with a message box (closed here with Escape) and the dialog stays open. */
	private static void pressOkRefused(Shell dialog)
	{
		// The Escape key-down and key-up are posted 500 ms later so they arrive while the message
		// box that OK opens is waiting for input.
		Display d = dialog.getDisplay();
		d.timerExec(500, () -> {
			for (int type : new int[] { SWT.KeyDown, SWT.KeyUp })
			{
				Event e = new Event();
				e.type = type;
				e.character = SWT.ESC;
				e.keyCode = SWT.ESC;
				d.post(e);
			}
		});
		press(dialog, IDialogConstants.OK_ID);
		// The dialog must still be open after the refused OK.
		assertFalse(dialog.isDisposed());
	}

	private static void click(Button b)
	{
		// A check box flips, and a radio button always ends up selected; for example a selected
		// check box becomes unselected, but a selected radio stays selected.
		if ((b.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
			b.setSelection(!b.getSelection() || (b.getStyle() & SWT.RADIO) != 0);
		b.notifyListeners(SWT.Selection, null);
	}

	private static void press(Shell shell, int id)
	{
		// JFace dialog buttons carry their button ID as data, which is how OK or Cancel is found
		// without relying on the label.
		for (Button b : buttons(shell))
			if (Integer.valueOf(id).equals(b.getData()))
			{
				b.notifyListeners(SWT.Selection, null);
				return;
			}
		fail("no button " + id);
	}

	private static Button button(Composite c, String text)
	{
		for (Button b : buttons(c))
			if (b.getText().equals(text))
				return b;
		throw new AssertionError("no button " + text);
	}

	private static Button visibleButton(Composite c, String text)
	{
		for (Button b : buttons(c))
			if (b.getText().equals(text) && b.isVisible())
				return b;
		throw new AssertionError("no visible button " + text);
	}

	private static Button nextButton(Control after, String text)
	{
		Control[] cc = after.getParent().getChildren();
		// The search starts at the given control's own index among its siblings and moves forward.
		for (int i = java.util.Arrays.asList(cc).indexOf(after); i < cc.length; i++)
			if (cc[i] instanceof Button && ((Button) cc[i]).getText().equals(text))
				return (Button) cc[i];
		throw new AssertionError("no button " + text);
	}

	private static List<Button> buttons(Composite c)
	{
		List<Button> l = new ArrayList<>();
		collect(c, Button.class, l);
		return l;
	}

	private static List<Text> texts(Composite c)
	{
		List<Text> l = new ArrayList<>();
		collect(c, Text.class, l);
		return l;
	}

	private static List<org.eclipse.swt.widgets.List> lists(Composite c)
	{
		List<org.eclipse.swt.widgets.List> l = new ArrayList<>();
		collect(c, org.eclipse.swt.widgets.List.class, l);
		return l;
	}

	/**
	 * Walks the tree depth first, adding a control before its children, so get(0) on the result is
	 * the first matching control in tree order.
	 */
	private static <T> void collect(Composite c, Class<T> type, List<T> into)
	{
		for (Control k : c.getChildren())
		{
			if (type.isInstance(k))
				into.add(type.cast(k));
			if (k instanceof Composite)
				collect((Composite) k, type, into);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception
	{
		// getDeclaredField looks only at the object's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}
}
