/*
 * Collects the bundle's test class names, keeps those the optional suffix filter selects, and runs
 * them through JUnitCore on the UI thread. A listener echoes each test and failure to standard
 * output. The result file and the closing of the workbench come last and happen even when
 * collecting or running throws.
 */
package com.obvivex.plugins.editor.tests;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.Bundle;

/**
 * Runs every *Test class of this bundle on the UI thread of the running workbench once it has
 * started, prints a summary line and closes the workbench. ide.sh reads the result file.
 */
public class TestRunner implements IStartup
{
	public void earlyStartup()
	{
		// earlyStartup is called off the UI thread, so the run is posted to the display; the tests
		// need Display.getCurrent() to be non-null.
		PlatformUI.getWorkbench().getDisplay().asyncExec(this::runAll);
	}

	private void runAll()
	{
		// Starts at 1 so that an exception before the run still writes FAILED.
		int failed = 1;
		try
		{
			List<Class<?>> classes = new ArrayList<>();
			Bundle bundle = Platform.getBundle("com.obvivex.plugins.editor.tests");
			Enumeration<URL> e = bundle.findEntries("/", "*Test.class", true);
			List<String> names = new ArrayList<>();
			while (e != null && e.hasMoreElements())
			{
				String path = e.nextElement().getPath();
				// Nested and anonymous classes contain '$' and are skipped; the substring drops
				// the leading '/' and the 6-character ".class", so "/a/b/XTest.class" becomes
				// "a.b.XTest".
				if (path.indexOf('$') < 0)
					names.add(path.substring(1, path.length() - 6).replace('/', '.'));
			}
			Collections.sort(names);
			// A comma-separated list of name endings, e.g. "RunLaunchTest,WorkbenchPartsTest";
			// when it is unset, all found classes run.
			String only = System.getProperty("obvivex.tests.only");
			for (String name : names)
				if (only == null || java.util.Arrays.stream(only.split(",")).anyMatch(name::endsWith))
					classes.add(bundle.loadClass(name));
			JUnitCore core = new JUnitCore();
			core.addListener(new RunListener()
			{
				public void testStarted(Description d)
				{
					System.out.println("[test] " + d.getDisplayName());
				}

				public void testFailure(Failure f)
				{
					System.out.println("[FAILED] " + f.getTestHeader());
					System.out.println(f.getTrace());
				}
			});
			Result r = core.run(classes.toArray(new Class[0]));
			failed = r.getFailureCount();
			// Errors are always printed as 0 because JUnit 4's failure count already includes
			// thrown exceptions.
			System.out.println("Tests run: " + r.getRunCount() + ", Failures: " + failed + ", Errors: 0, Skipped: "
				+ r.getIgnoreCount());
			System.out.println((r.getRunCount() - failed) + " passed, " + failed + " failed");
		}
		catch (Throwable t)
		{
			t.printStackTrace(System.out);
		}
		String out = System.getProperty("obvivex.tests.result");
		if (out != null)
		{
			try (FileWriter w = new FileWriter(new File(out)))
			{
				w.write(failed == 0 ? "OK\n" : "FAILED\n");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		// Closed even after a failure, so the workbench process ends.
		PlatformUI.getWorkbench().close();
	}
}
