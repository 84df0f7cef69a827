/*
 * Builds the compile/runtime options page. It has a checkbox for whether the project uses specific
 * options, plus a ResourceSettingsPanel that holds the options themselves. Loading, defaults,
 * validation and saving of the options are all handed to the panel. The page itself stores only
 * the checkbox, as one of two fixed marker strings under the "Default" mode key
 * obvivex.checkfileopt. Like ProjectSettingsPage, it works as a property page or a wizard page,
 * but setValid here does not refresh a wizard container.
 */
package com.obvivex.plugins.editor.wizards;

import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.obvivex.plugins.editor.views.ObvivexNavigator;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

public class ProjectSettingsPage2 extends PropertyPage implements IWizardPage {

    private ResourceSettingsPanel panel;
    private Button checkBtn;
    private IWizard wizard;
    private IWizardPage prevPage;
    private IWizardPage nextPage;

    /**
     * Starts true and is changed only through setValid.
     */
    private boolean valid = true;
    

    public ProjectSettingsPage2() {

    }

    public boolean canFlipToNextPage() {
        return valid;
    }

    public String getName() {
        return "";
    }

    public IWizard getWizard() {
        return wizard;
    }
    
    protected void performDefaults() {
        super.performDefaults();
        // Restoring defaults ticks the checkbox and asks the panel to restore its project
        // defaults. Each widget is checked for null because createContents may not have run.
        if (checkBtn != null) {
            checkBtn.setSelection(true);
        }
        if (panel != null) {
            panel.restoreProjectDefaults();
        }
    }
    /**
     * @see org.eclipse.jface.wizard.IWizardPage#setWizard(org.eclipse.jface.wizard.IWizard)
     */
    public void setWizard(IWizard newWizard) {
        wizard = newWizard;
    }

    /**
     * @see org.eclipse.jface.wizard.IWizardPage#setNextPage(org.eclipse.jface.wizard.IWizardPage)
     */
    public void setNextPage(IWizardPage page) {
        nextPage = page;
    }

    /**
     * @see org.eclipse.jface.wizard.IWizardPage#getNextPage()
     */
    public IWizardPage getNextPage() {
        return nextPage;
    }

    /**
     * @see org.eclipse.jface.wizard.IWizardPage#setPreviousPage(org.eclipse.jface.wizard.IWizardPage)
     */
    public void setPreviousPage(IWizardPage page) {
        prevPage = page;
    }

    /**
     * @see org.eclipse.jface.wizard.IWizardPage#getPreviousPage()
     */
    public IWizardPage getPreviousPage() {
        return prevPage;
    }

    /**
     * @see org.eclipse.jface.wizard.IWizardPage#isPageComplete()
     */
    public boolean isPageComplete() {
        return valid;
    }


    /** {@inheritDoc} */
    public Control createContents(Composite parent) {

        setTitle("Compile/Runtime options");

        IProject project = (IProject) getElement();

        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        composite.setLayout(gl);

        checkBtn = new Button(composite, SWT.CHECK);
        checkBtn.setText(VresourceBundle.getString("use_spec_opt_lbl"));
        GridData gd = new GridData();
        checkBtn.setLayoutData(gd);
        
        if (project != null) {
            String checkOpt = PluginUtilities.getPersistentProperty(project, 
                   "Default", "obvivex.checkfileopt"); //$NON-NLS-1$
    
            // Ticked only when the stored marker is exactly the "true" string. A missing value or
            // any other string leaves the box unticked.
            checkBtn.setSelection(checkOpt != null && checkOpt.equals("___obvivex.option.true")); //$NON-NLS-1$
        } else {
            // With no project (new-project wizard), the box starts ticked.
            checkBtn.setSelection(true);
        }
       
        
        panel = new ResourceSettingsPanel(composite, SWT.NONE, (IProject) getElement(), true);
        gd = new GridData(GridData.FILL_BOTH);
        panel.setLayoutData(gd);
        panel.setPreferencePage(this);

        return composite;
    }

    /** {@inheritDoc} */
    public void setValid(boolean value) {
        // Unlike ProjectSettingsPage, this does not refresh the wizard's buttons or message.
        valid = value;
        super.setValid(value);
    }

    private boolean setPageValid(String errorMessage, int errorType) {
        setMessage(errorMessage, errorType);
        // Only an ERROR with a message returns false. A null message clears the display.
        if (errorMessage != null && errorType == IMessageProvider.ERROR) {
            return false;
        }
        return true;
    }
    
    /** {@inheritDoc} */
    public boolean isValid() {

        // Before createContents there is no panel, so the page counts as valid.
        if (panel == null) {
            return true;
        }

        String errorMessage = panel.validate();
        // Panel messages are always shown as warnings, so this always returns true.
        return setPageValid(errorMessage, IMessageProvider.WARNING);
    }

    /** {@inheritDoc} */
    public boolean performOk() {
        return performOk((IProject) getElement(), false);
    }


    /**
     * Expects createContents to have run, since checkBtn and panel are used directly. The checkbox
     * marker and the panel's options are stored first, then saveProjectOptions runs, then the
     * navigator refreshes. Returns true in every case.
     */
    public boolean performOk(IProject project, boolean createDirs) {

        if (project != null) {
            String option = checkBtn.getSelection() ? "___obvivex.option.true" //$NON-NLS-1$
                    : "___obvivex.option.false"; //$NON-NLS-1$

            PluginUtilities.setPersistentProperty(project, "Default", //$NON-NLS-1$
                    "obvivex.checkfileopt", option); //$NON-NLS-1$

            panel.setOptionsAsPersistent(project, createDirs);

            PluginUtilities.saveProjectOptions(project);

            ObvivexNavigator isNav = PluginUtilities.findObvivexNavigator();
            if (isNav != null) {
                isNav.refresh(project);
            }
        }
        return true;
    }

}
