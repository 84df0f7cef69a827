package com.obvivex.plugins.editor.tests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWizard;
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
		// Only on the UI thread; getCurrent is null elsewhere.
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			// Checked after the condition, so a condition already true wins even with 0 ms.
			if (System.currentTimeMillis() > end)
				return false;
			if (!display.readAndDispatch())
				display.sleep();
		}
		return true;
	}

	public static void spin(long millis)
	{
		// Keeps the event loop running for the whole time, since the condition never holds.
		waitUntil(() -> false, millis);
	}

	/** Switches the workspace's automatic build on or off; returns the former state. */
	public static boolean autoBuild(boolean on) throws CoreException
	{
		IWorkspaceDescription d = ResourcesPlugin.getWorkspace().getDescription();
		boolean was = d.isAutoBuilding();
		d.setAutoBuilding(on);
		// Switching auto-build on through the description starts a build.
		ResourcesPlugin.getWorkspace().setDescription(d);
		return was;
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
		// ISO-8859-1 gives one byte per character; characters outside it become '?'.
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

	/**
	 * A COBOL project made by the new-project wizard as plugin.xml registers it (id ObvivexNewWizard),
	 * its name typed into the first page and finished with the pages' defaults.
	 */
	public static IProject cobolProject(String name) throws CoreException
	{
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// An existing project is returned unchanged, settings included; tests sharing a name share
		// them.
		if (p.exists())
			return p;
		IWizard wizard = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard("ObvivexNewWizard").createWizard();
		((IWorkbenchWizard) wizard).init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try
		{
			// The first text field of the starting page is the project name.
			firstText((Composite) wizard.getStartingPage().getControl()).setText(name);
			// performFinish is called directly, not through the Finish button; the dialog is
			// closed either way.
			if (!wizard.canFinish() || !wizard.performFinish())
				throw new IllegalStateException("new-project wizard did not finish: " + dialog.getCurrentPage().getErrorMessage());
		}
		finally
		{
			dialog.close();
		}
		return p;
	}

	public static Text firstText(Composite parent)
	{
		for (Control c : parent.getChildren())
		{
			if (c instanceof Text)
				return (Text) c;
			if (c instanceof Composite)
			{
				Text t = firstText((Composite) c);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
