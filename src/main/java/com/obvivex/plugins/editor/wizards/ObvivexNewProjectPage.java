/*
 * Project creation page with localized title and description, which re-runs validation once its
 * controls exist.
 */
package com.obvivex.plugins.editor.wizards;

import com.obvivex.plugins.editor.VresourceBundle;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class ObvivexNewProjectPage extends WizardNewProjectCreationPage {

  public ObvivexNewProjectPage() {
    super("VcobolNewProjectPage1"); //$NON-NLS-1$
    setTitle(VresourceBundle.getString("new_project_title"));
    setDescription(VresourceBundle.getString("new_project_desc"));
  }
  @Override
  public void createControl(Composite parent) {
    super.createControl(parent);
    // The page completion state then matches the initial field contents, so a page whose defaults
    // fail the standard checks starts incomplete.
    setPageComplete(validatePage());
  }
}
