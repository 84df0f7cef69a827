/*
 * Edits one file's settings through a ResourceSettingsPanel, either as a property page or as a
 * page inside a wizard. createContents reads the project's "obvivex.checkfileopt" property to
 * decide whether file-specific options apply. When they do not, the panel is disabled, a warning
 * is shown, and OK falls back to the superclass. Restore Defaults snapshots the file's setting
 * list, removes its persistent properties and resets the panel to the project defaults. A later OK
 * then saves the project options without writing the panel, and a Cancel puts the snapshot back.
 * Validation uses the panel's message as the page's error message.
 */
package com.obvivex.plugins.editor.wizards;

import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.obvivex.plugins.editor.util.SettingList;
import com.obvivex.plugins.editor.views.ObvivexNavigator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

public class FileSettingsPage extends PropertyPage implements IWizardPage {
	private ResourceSettingsPanel panel;
	/**
	 * Mirrors the last value passed to setValid and is what isPageComplete reports to a wizard; it
	 * starts as true.
	 */
	private boolean valid;
	private IWizard wizard;
	private IWizardPage prevPage, nextPage;
	/**
	 * The snapshot taken by performDefaults for performCancel to put back; it stays null until
	 * Restore Defaults is used.
	 */
	private SettingList fileSettings;
	/**
	 * Set in createContents and checked by performOk, performCancel and performDefaults, so those
	 * three do nothing file-specific while it is false.
	 */
	private boolean useFileOpts;

public FileSettingsPage() {
	super();
	valid = true;
}	// ctor
/*
 *	Method canFlipToNextPage
 *	@see org.eclipse.jface.wizard.IWizardPage#canFlipToNextPage()
 */
public boolean canFlipToNextPage() {
	return false;
}	// canFlipToNextPage

/*
 *	Method getName
 *	@see org.eclipse.jface.wizard.IWizardPage#getName()
 */

public String getName() {
	return ""; //$NON-NLS-1$
}	// getName

/*
 *	Method isPageComplete
 *	@see org.eclipse.jface.wizard.IWizardPage#isPageComplete()
 */
public boolean isPageComplete() {
	return valid;
}	// isPageComplete

/*
 *	Method createContents
 *	@see org.eclipse.jface.preference.PreferencePage#createContents(Composite)
 */

public Control createContents(Composite parent) {
	setTitle("File Settings"); //$NON-NLS-1$
	Composite composite = new Composite(parent, SWT.NULL);
	GridLayout gl = new GridLayout();
	gl.numColumns = 3;
	composite.setLayout(gl);
	// This is null when the page has no element, as in a wizard; the panel is then built without a
	// file, and file options stay enabled.
	IFile file = (IFile)getElement();
	panel = new ResourceSettingsPanel(composite, SWT.NULL, file, false);
	GridData gd = new GridData(GridData.FILL_BOTH);
	gd.horizontalSpan = 3;
	panel.setLayoutData(gd);
	panel.setPreferencePage(this);
	
	if (file != null) {
		String s = PluginUtilities.getPersistentProperty (file.getProject (), "Default", "obvivex.checkfileopt"); //$NON-NLS-1$ //$NON-NLS-2$
		// File options apply only when the project's obvivex.checkfileopt property is present and
		// not "___obvivex.option.false"; with no file they always apply.
		useFileOpts = (s != null && !s.equals("___obvivex.option.false")); //$NON-NLS-1$
	}	// if
	else
	    useFileOpts = true;
		if (!useFileOpts) {
			// With the panel disabled the user cannot change values, and performOk goes to the
			// superclass rather than writing them.
			panel.disableAll ();
			setMessage (VresourceBundle.getString("specific_file_opts_ignored"), IMessageProvider.WARNING); //$NON-NLS-1$
		}	// if
	return composite;
}	// createContents

public void setValid(boolean v) {
	// Also records the flag locally, so isPageComplete agrees with the preference page's own
	// validity.
	super.setValid(v);
	valid = v;
}	// setValid

public boolean isValid() {
	// The panel does not exist until createContents runs, so earlier checks pass.
	if (panel == null)
		return true; // too early in construction
	String errorMessage = null;
	if (errorMessage == null)
		errorMessage = panel.validate();
	setErrorMessage(errorMessage);

	if (errorMessage == null)
		return true;
	else
		return false;

}	// isValid

public boolean performOk() {
	if (useFileOpts)
		return performOk((IResource)getElement());
	else
	    return super.performOk();
}	// performOk

public boolean performCancel() {
	// The snapshot is put back only if defaults were restored in this session and not yet
	// committed, because performOk clears the flag.
	if (useFileOpts && panel.isRestoredDefaults() && fileSettings != null) {
		PluginUtilities.putSettingList (fileSettings, ((IFile)getElement()).getProject());
	}	// if
	return super.performCancel();
}	// performCancel


public boolean performOk(IResource res) {
	// After a restore, the file's properties were already removed by performDefaults, so writing
	// the panel's values is skipped and the file keeps the project defaults.
	if (!panel.isRestoredDefaults ())
		panel.setOptionsAsPersistent(res, false);
	PluginUtilities.saveProjectOptions (res.getProject ());
	// Clearing the flag stops a later Cancel from putting the old snapshot back over what was just
	// saved.
	panel.setRestoredDefaults (false);
	
	ObvivexNavigator isNav = PluginUtilities.findObvivexNavigator ();
	if (isNav != null)
		isNav.refresh (res);

	return true;
}	// performOk

/*
 * @see PreferencePage#performDefaults()
 */

protected void performDefaults() {
	if (useFileOpts) {
		IFile file = (IFile)getElement();
		// The snapshot must be taken before the properties are removed on the next line, or Cancel
		// would have nothing to put back.
		fileSettings = PluginUtilities.getSettingList(file, false);
		PluginUtilities.removePersistentProperties(file);
		panel.restoreProjectDefaults();
		panel.setRestoredDefaults (true);
	}	// if
}	// performDefaults

public ResourceSettingsPanel getPanel() {
	return panel;
}

/*
 * @see IWizardPage#setNextPage(IWizardPage)
 */

public void setNextPage(IWizardPage page) {
	nextPage = page;
}	// setNextPage

/*
 * @see IWizardPage#getNextPage()
 */

public IWizardPage getNextPage() {
	return nextPage;
}	// getNextPage

public IWizardPage getPreviousPage() {
	return prevPage;
}	// getPreviousPage

public IWizard getWizard() {
	return wizard;
}	// getWizard

/*
 * @see IWizardPage#setPreviousPage(IWizardPage)
 */

public void setPreviousPage(IWizardPage page) {
	prevPage = page;
}	// setPreviousPage

/*
 * @see IWizardPage#setWizard(IWizard)
 */

public void setWizard(IWizard newWizard) {
	wizard = newWizard;
}	// setWizard

}	// class FileSettingsPage
