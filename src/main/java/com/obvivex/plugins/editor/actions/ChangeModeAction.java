/*
 * Lets the user choose the current setting mode of an obvivex project through a dialog, and saves
 * the project options when the choice changes. selectionChanged resolves the project from the
 * selection, or else from the file in the active editor, and enables the action only when one is
 * found. Subclasses must call setShell before run can do anything.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.dialogs.SetCurrentModeDialog;
import com.obvivex.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

/**
 * Lets the user pick the current setting mode of the selected project.
 */
public abstract class ChangeModeAction extends Action {

	public ChangeModeAction() {
		super();
	}

	public void run() {
		// Both the project from selectionChanged and the shell from the subclass are needed, and
		// run returns silently without either.
		if (selectedProject == null || shell == null) {
			return;
		}
		
		String[] modes = PluginUtilities.getSettingModes(selectedProject);
		String currMode = PluginUtilities.getCurrentSettingMode(selectedProject);

		SetCurrentModeDialog scd = new SetCurrentModeDialog(shell, selectedProject.getName(), modes, currMode);
		String newCurrMode = scd.openDialog();
		
		// A null result or the mode already current leaves the project untouched and unsaved.
		if (newCurrMode != null && !newCurrMode.equals(currMode)) {
			PluginUtilities.setCurrentSettingMode(newCurrMode, selectedProject);
			PluginUtilities.saveProjectOptions(selectedProject);
		}
	}

	public void run(IAction action) {
		run();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Only a non-empty structured selection replaces the project, possibly with null; any
		// other selection keeps the project found last time.
		if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
			selectedProject = getIscobolProject((IStructuredSelection) selection);			
		}

		// Falls back to the project of the resource behind the active editor's input.
		if (selectedProject == null) {
			IEditorPart activeEditor = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage()
					.getActiveEditor();
			if (activeEditor != null
					&& activeEditor.getEditorInput() != null) {
				IResource resource = (IResource) activeEditor
						.getEditorInput().getAdapter(
								IResource.class);
				if (resource != null)
					selectedProject = resource.getProject();
			}
		}
		if (selectedProject != null)
			action.setEnabled(true);
		else
			action.setEnabled(false);
	}

	/**
	 * Returns the first selected element only if it is a project with the obvivex nature. getNature
	 * throws CoreException for a project that is missing or closed, and that also yields null.
	 */
	private IProject getIscobolProject(IStructuredSelection selection) {
		if (selection.getFirstElement() instanceof IProject) {
			IProject prj = (IProject) selection.getFirstElement();
			try {
				if (prj.getNature("com.obvivex.plugins.editor.ObvivexEditor.ObvivexNature") == null)
					return null;
			} catch (CoreException e) {
				return null;
			}
			return prj;
		}
		return null;
	}

	private Shell shell;
	private IProject selectedProject;
			
	protected void setShell(Shell shell) {
		this.shell = shell;
	}

	protected IProject getSelectedProject() {
		return selectedProject;
	}
}
