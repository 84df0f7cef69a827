package com.obvivex.plugins.editor.wizards;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * New COBOL project: name and location, folders, compile/runtime options and classpath. The
 * settings pages run in wizard mode (no element) and are applied once the project exists.
 */
public class ObvivexNewProjectWizard extends Wizard implements INewWizard {

	private ObvivexNewProjectPage mainPage;
	private ProjectSettingsPage settingsPage;
	private ProjectSettingsPage2 optionsPage;
	private ClasspathPage classpathPage;

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle(VresourceBundle.getString(VresourceBundle.NEW_PROJECT_TITLE));
	}

	/**
	 * Page order is main, settings, options, classpath; the explicit next pages below repeat that
	 * chain.
	 */
	public void addPages() {
		mainPage = new ObvivexNewProjectPage();
		settingsPage = new ProjectSettingsPage();
		optionsPage = new ProjectSettingsPage2();
		classpathPage = new ClasspathPage();
		addPage(mainPage);
		addPage(settingsPage);
		addPage(optionsPage);
		addPage(classpathPage);
		// The settings pages return their own next page, not the wizard's.
		settingsPage.setNextPage(optionsPage);
		optionsPage.setNextPage(classpathPage);
	}

	public boolean performFinish() {
		IProject project = mainPage.getProjectHandle();
		try {
			// The default location is used unless the user turned off the defaults on the main
			// page.
			IProjectDescription desc = project.getWorkspace().newProjectDescription(project.getName());
			if (!mainPage.useDefaults()) {
				desc.setLocationURI(mainPage.getLocationURI());
			}
			project.create(desc, null);
			project.open(null);
			// Set on the open project so both natures are configured (builder, options file).
			desc = project.getDescription();
			desc.setNatureIds(new String[] { PluginUtilities.OBVIVEX_NATURE_ID,
					PluginUtilities.OBVIVEX_NATURE_EXT_ID });
			project.setDescription(desc, null);
		} catch (CoreException e) {
			// A failure after create leaves the created project in place; the wizard stays open.
			ErrorDialog.openError(getShell(), getWindowTitle(), null, e.getStatus());
			return false;
		}
		// The settings pages are applied only after the natures are set, and before the options
		// are saved, so the saved options include every page.
		settingsPage.performOk(project, true);
		optionsPage.performOk(project, true);
		classpathPage.performOk(project);
		PluginUtilities.saveProjectOptions(project);
		// The project is registered with the plug-in only on success.
		ObvivexEditorPlugin.getDefault().addProject(project);
		return true;
	}
}
