/*
 * Base for new-file wizards. Before any page exists, addPages narrows the inherited selection to
 * the default folder of the selected project, if that project has the plugin's nature. It then
 * builds the main creation page and an optional settings page from subclass factories. On finish,
 * the main page creates the file and the settings page, if present, is applied to it. The file is
 * then revealed and opened in an editor, and the fileCreated hook runs last. addPages must run
 * before performFinish, because only addPages assigns mainPage.
 */
package com.obvivex.plugins.editor.wizards;

import com.obvivex.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewFileResourceWizard;

public abstract class ObvivexNewFileWizard extends BasicNewFileResourceWizard {
  /**
   * Assigned in addPages from createMainPage; performFinish and setWizard dereference it without a
   * null check, so the factory must return a page.
   */
  protected WizardNewFileCreationPage mainPage; 
  /**
   * May be null when the subclass offers no settings page; addPages and performFinish both skip it
   * then.
   */
  protected FileSettingsPage settingsPage; 
  
  public static final String rcsid = "$Id: IscobolNewFileWizard.java,v 1.4 2008/12/12 11:14:37 devuser Exp $";
  
  @Override
  public boolean performFinish() {
	IFile file = mainPage.createNewFile(); 
    // A null file means nothing was created; returning false keeps the wizard open.
    if (file == null) {
      return false;
    }
    if (settingsPage != null) {
      // Applied only after creation, because performOk receives the created file.
      settingsPage.performOk(file);
    }
    selectAndReveal(file); 
    IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();
    // Opening the editor is best effort: with no active window or page nothing opens, and a
    // PartInitException is dropped, so finish still returns true.
    try { 
      if (window != null) {            
        IWorkbenchPage page = window.getActivePage();
        if (page != null) {
          IDE.openEditor(page, file, true);
        }
      }
    } catch (PartInitException e) {
    }
    // The hook runs after the editor attempt, whether or not an editor opened.
    fileCreated(file);
    return true;
  }
  
  /**
   * Called when the file is successfully created.
   * Should be used to provide any further processing needed.
   * 
   * @param file the newly created file
   */
  protected abstract void fileCreated(IFile file);

  /**
   * Adds the wizard pages.
   */
  @Override
  public void addPages() {
    try {
      // Runs before createMainPage so the page is built from the adjusted selection; on
      // CoreException the original selection stays.
      adjustSelection(); 
    } catch (CoreException e) {
      // ignore
    }
    mainPage = createMainPage();
    mainPage.setWizard(this);
    addPage(mainPage);
    settingsPage = createFileSettingsPage();
    if (settingsPage != null) {
      settingsPage.setWizard(this); 
      // Links the settings page back to the main page for the Back button.
      settingsPage.setPreviousPage(mainPage);
      addPage(settingsPage);
    }
  }
  
  /**
   * Replaces the inherited selection field with the project's default folder. With no qualifying
   * project or no folder, the selection is left as it was.
   */
  protected final void adjustSelection() throws CoreException {
     IProject selProject = getSelectedProject();
     if (selProject != null) {        
       IContainer folder = getDefaultFolder(selProject);
       if (folder != null) {
         selection = new StructuredSelection(folder); 
       }
     }
  }
  
  protected final IProject getSelectedProject() {
    // Only the first element counts; an empty or null selection gives null.
    if (selection != null && !selection.isEmpty()) {
      Object elem = selection.getFirstElement();
      if (elem instanceof IResource) {        
        // getProject is null for the workspace root, which the next test turns into null.
        IProject project = ((IResource) elem).getProject();
        try {
          // getNature throws CoreException for a closed or missing project; that case also yields
          // null.
          if (project == null || project.getNature("com.obvivex.plugins.editor.ObvivexEditor.ObvivexNature") == null) {
            return null;
          }
          return project;
        } catch (CoreException e) {
          return null;
        }
      }
    }    
    return null;
  }

  /**
   * @param project the project
   * @return the source folder of the Project,
   *         <code>null</code> if the project is <code>null</code>
   */
  protected IContainer getDefaultFolder(IProject project) throws CoreException {
	  // A null project means there is no default folder, so the helper is not called.
	  if (project == null) {
		  return null; 
	  }
	  return PluginUtilities.getSourceFolder(project); 
  }
  
  /**
   * Create the main wizard page.
   * 
   * @return the main wizard page.
   */
  protected abstract WizardNewFileCreationPage createMainPage();

  /**
   * Create the file setting wizard page.
   * 
   * @return the settings wizard pages
   */
  protected abstract FileSettingsPage createFileSettingsPage();
}
