package com.obvivex.plugins.editor.tests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/** Helpers of the in-platform tests: workspace files, editors, and waiting while the UI runs. */
public class TestUtil
{
	public static IWorkbenchPage page()
	{
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Runs the event loop until the condition holds or the time is up; returns the condition. */
	public static boolean waitUntil(BooleanSupplier condition, long millis)
	{
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				return false;
			if (!display.readAndDispatch())
				display.sleep();
		}
		return true;
	}

	public static void spin(long millis)
	{
		waitUntil(() -> false, millis);
	}

	/** A plain workspace project (no COBOL nature). */
	public static IProject plainProject(String name) throws CoreException
	{
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!p.exists())
			p.create(null);
		p.open(null);
		return p;
	}

	public static IFile write(IFile file, String text) throws CoreException
	{
		ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
		if (file.exists())
			file.setContents(in, true, false, null);
		else
			file.create(in, true, null);
		return file;
	}

	public static IEditorPart open(IFile file) throws CoreException
	{
		return IDE.openEditor(page(), file, true);
	}
}
