/*
 * Concrete wizard for new programs. It supplies an ObvivexNewProgramPage prefilled with a
 * suggested name in the default folder of the selected project, plus a plain FileSettingsPage, and
 * does nothing after creation. Each factory returns the page that already exists, so a repeated
 * addPages reuses the same pages.
 */
package com.obvivex.plugins.editor.wizards;

import com.obvivex.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

public class ObvivexNewProgramWizard extends ObvivexNewFileWizard {
 
  public static final String rcsid = "$Id: IscobolNewProgramWizard.java,v 1.2 2008/10/31 15:14:25 devuser Exp $";


  @Override
  protected FileSettingsPage createFileSettingsPage() {
    if (settingsPage != null) {
      return settingsPage;
    }    
    return new FileSettingsPage();
  }

  @Override
  protected WizardNewFileCreationPage createMainPage() {
    if (mainPage != null) {
      return mainPage; 
    }
    // getSelection already reflects the folder chosen by adjustSelection, which addPages runs
    // first.
    ObvivexNewProgramPage page = new ObvivexNewProgramPage(getSelection());
    // With no project that has the nature, this is null, and getDefaultFolder then passes a null
    // folder to the name helper.
    IProject selProject = getSelectedProject(); 
    try {
      // The suggestion uses the base "program" and the ".cbl" extension.
      page.setFileName(PluginUtilities.getSuggestedFileName(
          getDefaultFolder(selProject), "program",  ".cbl")); 
    } catch (CoreException e) {
      // ignore
    }
    return page;
  }

  /**
   * Intentionally empty: new programs need no step after creation.
   */
  @Override
  protected void fileCreated(IFile file) {
  }
}
