/*
 * Wizard that creates linked files through a single NewLinkedFilesPage. init stores the workbench
 * and selection. addPages must run afterwards, because it first replaces the selection with the
 * project's default copy folder and then builds the page from that selection. On finish the page
 * creates the files, and the parent of the first file is selected and revealed. The navigator
 * view, if open, is then refreshed.
 */
package com.obvivex.plugins.editor.wizards;

import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.obvivex.plugins.editor.views.ObvivexNavigator;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/*
 *	Class NewLinkedFilesWizard implements a wizard for creating new 
 *		linked files
 */

public class NewLinkedFilesWizard extends Wizard implements INewWizard {
	private IWorkbench workbench;
	private IStructuredSelection selection;

	private NewLinkedFilesPage page;

public NewLinkedFilesWizard() {
	super();
	setWindowTitle(VresourceBundle.getString("new_linked_files_title")); //$NON-NLS-1$
}	// ctor

public boolean performFinish() {
	// The page may return null or an empty array; nothing is revealed or refreshed then.
	IFile[] progFiles = page.createFiles();
	if (progFiles != null && progFiles.length > 0) {
		// reveal
		ObvivexNavigator isNav = PluginUtilities.findObvivexNavigator ();
		// Only the parent folder of the first created file is selected and revealed.
		BasicNewResourceWizard.selectAndReveal(progFiles[0].getParent(), workbench.getActiveWorkbenchWindow());
		if (isNav != null)
			isNav.refresh (progFiles[0].getProject());
	}	// if
	// The result is the page's completeness rather than whether files were created, so an
	// incomplete page keeps the wizard open.
	return page.isPageComplete();
}	// performFinish

/*
 *	Method init
 *	@see org.eclipse.ui.IWorkbenchWizard.init(IWorkbench,IStructuredSelection)
 */

public void init(IWorkbench workbench, IStructuredSelection selection) {
	this.workbench = workbench;
	this.selection = selection;
}	// init

public IWorkbench getWorkbench() {
	return workbench;
}

public IStructuredSelection getSelection() {
	return selection;
}

public void addPages() {	
	try {
	// If reading the project fails, the CoreException is dropped and the selection from init is
	// used unchanged.
	adjustSelection ();
	} catch (CoreException e) {
	}
	// Built after adjustSelection so that init on the next line hands the page the adjusted
	// selection.
	page = new NewLinkedFilesPage("NewLinkedFilesPage", VresourceBundle.getString("new_linked_files2_title"), null); //$NON-NLS-1$ //$NON-NLS-2$
	page.init(workbench, selection);
	page.setWizard(this);
	addPage(page);
}

/**
 * For a resource in a project with the Obvivex nature, the first copy folder of the current setting
 * mode becomes the selection; otherwise the selection is kept.
 */
protected void adjustSelection ()
	throws CoreException {
	// A null or empty selection is kept as it is.
	if (selection != null && !selection.isEmpty ()) {
		Object elem = selection.getFirstElement ();
		if (elem instanceof IResource) {
			IResource resource = ((IResource) elem);
			IProject project = resource.getProject ();
			if (project != null &&
				project.getNature ("com.obvivex.plugins.editor.ObvivexEditor.ObvivexNature") != null) {
				IContainer folder = getDefaultFolder (project);
				if (folder != null)
					selection = new StructuredSelection (folder);
			}	// if
		}	// if
	}	// if
}	// adjustSelection

protected IContainer getDefaultFolder (IProject project )
throws CoreException {
	String mode = PluginUtilities.getCurrentSettingMode (project);
	// The first copy folder for the project's current setting mode is the default, so folders
	// [src, gen] give src; with none, null keeps the selection.
	IContainer[] copyFolders = PluginUtilities.getCopyFolders (project, mode);
	if (copyFolders != null && copyFolders.length > 0) {
		return copyFolders [0];
	}	// if
	else
	    return null;
}	// getDefaultFolder

}	// class NewLinkedFilesWizard
