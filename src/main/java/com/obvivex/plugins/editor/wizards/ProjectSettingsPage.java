/*
 * Edits a project's folder layout (source, resources, logs, data) and the text of its
 * obvivex.properties file. The same class works as a property page and as a wizard page. When
 * getElement returns a project, the fields load from the project's persisted "Default" properties,
 * each folder gets a Browse button, and the properties file is read, or first created from a
 * template. Without a project, every field is filled from the plugin preference store. Every edit
 * to a folder field reruns isValid, and setValid passes the result to the dialog and, if present,
 * to the wizard container. performOk(project, createDirs) saves the four folders, then writes the
 * properties text, then refreshes the navigator.
 */
package com.obvivex.plugins.editor.wizards;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.obvivex.plugins.editor.views.ObvivexNavigator;
import com.veryant.commons.editor.dialogs.FolderSelectionDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * The IWizardPage methods are written out by hand over plain fields, so a wizard can link the page
 * into its page chain.
 */
public class ProjectSettingsPage extends PropertyPage implements IWizardPage {

    /**
     * The text widgets are created in createContents and stay null until it runs.
     */
    private Text srcTxt;
    private Text resourceTxt;
    private Text logsTxt;
    private Text dataTxt;
    private Text obvivexPropsTxt;

    private IWizard wizard;
    private IWizardPage prevPage;
    private IWizardPage nextPage;

    /**
     * Starts true, so the page counts as complete before any edit. Only an ERROR message makes it
     * false.
     */
    private boolean valid = true;
    /**
     * Set only at the end of createContents. While it is null, performDefaults and isValid return
     * early, because the widgets may not exist yet.
     */
    private Control control;

    

    public ProjectSettingsPage() {

    }

    /**
     * Only errors block flipping to the next page. Warnings leave valid set to true.
     */
    public boolean canFlipToNextPage() {
        return valid;
    }

    public String getName() {
        return "";
    }

    protected void performDefaults() {
        super.performDefaults();
        if (control == null) {
            return;
        }
        // Defaults always come from the plugin preferences, even when the page is editing an
        // existing project. Each setText on the four folder fields fires their modify listeners,
        // so the page is revalidated as part of the reset.
        IPreferenceStore store = ObvivexEditorPlugin.getDefault().getPreferenceStore();

        srcTxt.setText(getPreference(store, "obvivex.newproject.sourcedir"));
        resourceTxt.setText(getPreference(store, "obvivex.newproject.resourcesdir"));
        logsTxt.setText(getPreference(store, "obvivex.newproject.logsdir"));
        dataTxt.setText(getPreference(store, "obvivex.newproject.datadir"));
        obvivexPropsTxt.setText(getPreference(store, "obvivex.newproject.ispropsfile"));
    }
    
    /**
     * @see org.eclipse.jface.wizard.IWizardPage#getWizard()
     */
    public IWizard getWizard() {
        return wizard;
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


    /**
     * Returns the stored value when the store knows the key, and otherwise the store's default for
     * that key.
     */
    private String getPreference(IPreferenceStore store, String name) {
        if (store.contains(name)) {
            return store.getString(name);
        }
        return store.getDefaultString(name);
    }

    /** {@inheritDoc} */
    public Control createContents(Composite parent) {

        IPreferenceStore store = ObvivexEditorPlugin.getDefault().getPreferenceStore();

        setTitle("Project Settings");

        // Null when the page runs inside the new-project wizard. A non-null element is assumed to
        // be an IProject.
        IProject project = (IProject) getElement();

        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        // With a project, each row is label, text, Browse button. Without one there is no button,
        // so the grid needs only two columns.
        int numColumns = project != null ? 3 : 2;
        gl.numColumns = numColumns;
        composite.setLayout(gl);

        Label l = new Label(composite, SWT.NONE);
        l.setText(VresourceBundle.getString("src_dir_lbl") + ": ");

        srcTxt = new Text(composite, SWT.BORDER);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        srcTxt.setLayoutData(gd);
        // The listener is added before the initial setText. That first setText still causes no
        // validation, because control is null until the end of createContents, so isValid just
        // returns true.
        srcTxt.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                setValid(isValid());
            }
        });

        if (project != null) {
            // Reads the value saved under the "Default" mode. If nothing is saved, the field stays
            // empty.
            String def = PluginUtilities.getPersistentProperty(project, "Default",
                    "sourcedir");
            if (def != null) {
                srcTxt.setText(def);
            }
            createBrowseButton(project, srcTxt);
        } else {
            srcTxt.setText(getPreference(store, "obvivex.newproject.sourcedir"));
        }

        l = new Label(composite, SWT.NONE);
        l.setText(VresourceBundle.getString("res_dir_lbl") + ": ");

        // The resources, logs and data rows repeat the source row: persisted value plus a Browse
        // button with a project, the preference value without one.
        resourceTxt = new Text(composite, SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        resourceTxt.setLayoutData(gd);
        resourceTxt.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                setValid(isValid());
            }
        });

        if (project != null) {
            String def = PluginUtilities.getPersistentProperty(project, "Default",
                    "resourcesdir");
            if (def != null) {
                resourceTxt.setText(def);
            }
            createBrowseButton(project, resourceTxt);
        } else {
            resourceTxt.setText(getPreference(store, "obvivex.newproject.resourcesdir"));
        }

        l = new Label(composite, SWT.NONE);
        l.setText(VresourceBundle.getString("logs_dir_lbl") + ": ");

        logsTxt = new Text(composite, SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        logsTxt.setLayoutData(gd);
        logsTxt.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                setValid(isValid());
            }
        });

        if (project != null) {
            String def = PluginUtilities
                    .getPersistentProperty(project, "Default", "logsdir");
            if (def != null) {
                logsTxt.setText(def);
            }
            createBrowseButton(project, logsTxt);
        } else {
            logsTxt.setText(getPreference(store, "obvivex.newproject.logsdir"));
        }

        l = new Label(composite, SWT.NONE);
        l.setText(VresourceBundle.getString("data_dir_lbl") + ": ");

        dataTxt = new Text(composite, SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        dataTxt.setLayoutData(gd);
        dataTxt.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                setValid(isValid());
            }
        });

        if (project != null) {
            String def = PluginUtilities
                    .getPersistentProperty(project, "Default", "datadir");
            if (def != null) {
                dataTxt.setText(def);
            }
            createBrowseButton(project, dataTxt);
        } else {
            dataTxt.setText(getPreference(store, "obvivex.newproject.datadir"));
        }

        Group grp = new Group(composite, SWT.NONE);
        grp.setText("obvivex.properties");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        // The group spans every column, whether the grid has 2 or 3, and has a fixed height hint
        // of 250 pixels.
        gd.horizontalSpan = gl.numColumns;
        gd.heightHint = 250;
        grp.setLayoutData(gd);
        grp.setLayout(new FillLayout());

        obvivexPropsTxt = new Text(grp, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
        if (project != null) {
            try {
                IContainer resourceFolder = PluginUtilities.getResourcesFolder(project);
                // If the resources folder is null or does not exist, no file is created and the
                // text box stays empty.
                if (resourceFolder != null && resourceFolder.exists()) {
                    IFile file = resourceFolder.getFile(new Path(
                            "obvivex.properties"));
                    // A missing obvivex.properties is created on disk here from the preference
                    // template, just by opening the page, before it is read back.
                    if (!file.exists()) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(
                                getPreference(store, "obvivex.newproject.ispropsfile")
                                        .getBytes());
                        PluginUtilities.createFile(file, bais);
                        bais.close();
                    }
                    InputStream is = file.getContents(true);
                    byte[] bytes = new byte[is.available()];
                    is.read(bytes);
                    is.close();
                    obvivexPropsTxt.setText(new String(bytes));
                }
            } catch (Exception e) {
                // Any failure is printed, and the page still opens with whatever text the box
                // holds.
                e.printStackTrace();
            }
        } else {
            obvivexPropsTxt.setText(getPreference(store, "obvivex.newproject.ispropsfile"));
        }

        // Assigned last, so validation starts only after every field exists.
        control = composite;
        return composite;
    }

    private void createBrowseButton(final IProject project, final Text text) {
        // Adding the button to the text's parent puts it in the third grid cell, just after the
        // text.
        Button btn = new Button(text.getParent(), SWT.PUSH);
        btn.setText(VresourceBundle.getString("browse_lbl"));
        GridData gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
        btn.setLayoutData(gd);
        btn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt) {
                FolderSelectionDialog fsd = new FolderSelectionDialog(getShell(), 
                        VresourceBundle.getString("select_fld_title"),
                        VresourceBundle.getString("select_folder_desc"), false, project);
                try {
                    // If setting the input fails, the error is logged and the dialog still opens.
                    fsd.setInput(project);
                } catch (Exception ex) {
                    PluginUtilities.log(ex);
                }
                fsd.open();
                IStructuredSelection sel = fsd.getSelection();
                if (sel != null) {
                    Object[] files = sel.toArray();
                    if (files.length > 0) {
                        // Only the first selection is used. Removing the first segment drops the
                        // project name, so the stored path is relative to the project; for example
                        // /Proj/src/cpy becomes src/cpy, with the OS separator.
                        String path = ((IContainer) files[0]).getFullPath()
                                .removeFirstSegments(1).toOSString();
                        text.setText(path);
                    }
                }
            }
        });
    }

    /** {@inheritDoc} */
    public void setValid(boolean value) {
        valid = value;
        // super.setValid lets the property dialog enable or disable its OK button.
        super.setValid(value);
        // Shown in the new-project wizard, the page refreshes its buttons and message there.
        if (wizard != null && wizard.getContainer() != null && wizard.getContainer().getCurrentPage() == this) {
            wizard.getContainer().updateButtons();
            wizard.getContainer().updateMessage();
        }
    }

    /**
     * Shows the message, then returns false only for an ERROR with a message. A null message
     * clears the display and returns true.
     */
    private boolean setPageValid(String errorMessage, int errorType) {
        setMessage(errorMessage, errorType);
        if (errorMessage != null && errorType == IMessageProvider.ERROR) {
            return false;
        }
        return true;
    }

    /** {@inheritDoc} */
    public boolean isValid() {

        if (control == null) {
            return true;
        }

        // Problems from validateOpt appear only as warnings and leave the page valid. Checking
        // stops at the first field with a problem, so a later field's message appears only once
        // the earlier ones pass.
        String errorMessage = ResourceSettingsPanel.validateOpt((IProject) getElement(),
                "sourcedir", srcTxt.getText());
        if (errorMessage != null) {
            return setPageValid(errorMessage, IMessageProvider.WARNING);
        }
        
        // The name is compared without case, so "Translated" or "TRANSLATED" is also refused, and
        // this is the one check that makes the page invalid.
        if (srcTxt.getText().equalsIgnoreCase("translated")) {
        	errorMessage = VresourceBundle.getString("translated_reserved_msg");
        	return setPageValid(errorMessage, IMessageProvider.ERROR);
        }

        errorMessage = ResourceSettingsPanel.validateOpt((IProject) getElement(),
                "resourcesdir", resourceTxt.getText());
        if (errorMessage != null) {
            return setPageValid(errorMessage, IMessageProvider.WARNING);
        }

        errorMessage = ResourceSettingsPanel.validateOpt((IProject) getElement(), "logsdir",
                logsTxt.getText());
        if (errorMessage != null) {
            return setPageValid(errorMessage, IMessageProvider.WARNING);
        }

        errorMessage = ResourceSettingsPanel.validateOpt((IProject) getElement(), "datadir",
                dataTxt.getText());
        if (errorMessage != null) {
            return setPageValid(errorMessage, IMessageProvider.WARNING);
        }

        // errorMessage is null at this point, so the message is cleared and true is returned.
        return setPageValid(errorMessage, IMessageProvider.WARNING);
    }

    /** {@inheritDoc} */
    public boolean performOk() {
        // Saving from the property dialog never creates missing folders.
        return performOk((IProject) getElement(), false);
    }

    private void saveField(IProject project, Text text, boolean createDirs, String mode,
            String key, String def) {
        String src = text.getText();
        // An empty field falls back to the default. For example, an empty logs field is saved as
        // "logs".
        if (src.length() == 0) {
            src = def;
        }

        Path p = new Path(src);
        // No folder is created for the root ("/") or for the empty default of the resources field.
        // Any other path is created only if it is missing and createDirs is true.
        if (!src.equals("/") && !src.equals("")) {
            if (!project.exists(p)) {
                if (createDirs) {
                    PluginUtilities.createFolder(project.getFolder(p));
                }
            }
        }

        // The value is saved whether or not the folder exists or was created.
        PluginUtilities.setPersistentProperty(project, mode, key, src);
    }

    public boolean performOk(IProject project, boolean createDirs) {

        boolean written = true;
        // With a null project nothing is saved, and the method returns true.
        if (project != null) {
            // Defaults per field: "source", "" (project root) for resources, "logs" and "data".
            saveField(project, srcTxt, createDirs, "Default", "sourcedir", "source");
            saveField(project, resourceTxt, createDirs, "Default", "resourcesdir", "");
            saveField(project, logsTxt, createDirs, "Default", "logsdir", "logs");
            saveField(project, dataTxt, createDirs, "Default", "datadir", "data");

            // Folder settings are saved before the resources folder is looked up, so
            // obvivex.properties goes into the folder just chosen.
            PluginUtilities.saveProjectOptions(project);

            try {
                IContainer resourceFolder = PluginUtilities.getResourcesFolder(project);
                if (resourceFolder != null && resourceFolder.exists()) {
                    IFile file = resourceFolder.getFile(new Path(
                            "obvivex.properties"));
                    // A missing file is created empty first, and then its content is replaced with
                    // the text box contents.
                    if (!file.exists()) {
                        PluginUtilities.createFile(file, null);
                    }
                    ByteArrayInputStream bais = new ByteArrayInputStream(obvivexPropsTxt
                            .getText().getBytes());
                    written = PluginUtilities.modifyFile(file, bais, false);
                    bais.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // If the navigator view can be found, it refreshes the project so it shows the saved
            // settings.
            ObvivexNavigator isNav = PluginUtilities.findObvivexNavigator();
            if (isNav != null) {
                isNav.refresh(project);
            }
        }
        // A failed write of obvivex.properties has been shown and keeps the page open.
        return written;
    }
}
