/*
 * Collects defaults for new projects: folder names as field editors, a multi-line properties text,
 * a runtime system-properties line, and a second tab owned by a settings panel that is handed the
 * page's store. The copy, output, errors and listing folder editors forward each pending edit to
 * that panel as a property change carrying the old and new text, so the panel can react before
 * anything is stored. The general tab is built before the panel exists, which works because the
 * forwarding listeners read the panel only when the user edits. performOk stores the page's values
 * and then has the panel store its own, and performDefaults resets both.
 */
package com.obvivex.plugins.editor.preferences;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.wizards.ProjectSettingsPanel;

import java.beans.PropertyChangeEvent;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page holding defaults for new projects. The General tab has folder names,
 * obvivex.properties content and runtime system properties; the options tab is delegated to
 * ProjectSettingsPanel.
 */
public class NewProjectPreferencePage extends
        PreferencePage implements IWorkbenchPreferencePage { //NO_UCD
    
    public static final String rcsid = //NO_UCD 
        "$Id: EditorPreferencePage.java,v 1.3 2008/07/04 14:45:20 jdoe Exp $"; 
    /**
     * Folder-name editors; the copy, output, errors and listing ones also notify the panel on
     * every edit.
     */
    private MyStringFieldEditor sourceDir;
    private MyStringFieldEditor copyDir;
    private MyStringFieldEditor outDir;
    private MyStringFieldEditor resourceDir;
    private MyStringFieldEditor logsDir;
    private MyStringFieldEditor errsDir;
    private MyStringFieldEditor listDir;
    private MyStringFieldEditor dataDir;
    /**
     * Holds the properties-file content; it and the system-properties line below bypass field
     * editors and are written straight to the store in performOk.
     */
    private Text obvivexPropTxt;
    private Text sysProps;
    private CTabFolder tabFolder;
    /**
     * Created in createOptionsMask, after the general tab's listeners that refer to it.
     */
    private ProjectSettingsPanel panel;
    
    /**
     * Makes getTextControl public, where StringFieldEditor declares it protected, so the page's
     * verify listeners can read the current text.
     */
    private static class MyStringFieldEditor extends StringFieldEditor {
        MyStringFieldEditor(String name, String labelText, Composite parent) {
            super(name,labelText,parent);
        }
        @Override
        public Text getTextControl() {
            return super.getTextControl();
        }
    }
    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
     */
    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        composite.setLayout(gl);
        tabFolder = new CTabFolder(composite,SWT.TOP);
        tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
        CTabItem genItem = new CTabItem(tabFolder, SWT.NONE);
        Composite genCmp = new Composite(tabFolder,SWT.NONE);
        genItem.setText("General");
        genItem.setControl(genCmp);
        // The general mask is built first, so panel is still null while its listeners are
        // attached.
        createGeneralSettingsMask(genCmp);
        CTabItem optItem = new CTabItem(tabFolder, SWT.NONE);
        Composite optCmp = new Composite(tabFolder,SWT.NONE);
        optItem.setText("Compile/Runtime Options");
        optItem.setControl(optCmp);
        createOptionsMask(optCmp);
        tabFolder.setSelection(0);
        return composite;
    }

    private void createOptionsMask(Composite composite) {
        GridLayout gl = new GridLayout();
        composite.setLayout(gl);
        // The panel receives the page's store and the page itself, and owns every control on the
        // options tab.
        panel = new ProjectSettingsPanel(composite,
                getPreferenceStore(), this);
        GridData gd = new GridData(GridData.FILL_BOTH);
        panel.setLayoutData(gd);
    }
    private void createGeneralSettingsMask(Composite composite) {
        GridLayout gl = new GridLayout();
        composite.setLayout(gl);
        Group dirGroup = new Group(composite,SWT.NONE);
        dirGroup.setText ("Folders");
        dirGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        gl = new GridLayout();
        gl.numColumns = 2;
        dirGroup.setLayout(gl);
        sourceDir = 
            createStringFieldEditor("obvivex.newproject.sourcedir",
                VresourceBundle.getString("src_dir_lbl"), 
                dirGroup,
                null);
        copyDir=createStringFieldEditor("obvivex.newproject.copydir",
                VresourceBundle.getString("cpy_dir_lbl"), 
                dirGroup,
                new VerifyListener() {
                    public void verifyText(VerifyEvent e) {
                        // Verify events fire before the change, so getText still returns the old
                        // value; the new value replaces the span start..end with the inserted
                        // text, so old "out" with "x" typed at 3 gives "outx", and deleting the
                        // last character (start 2, end 3, empty text) gives "ou".
                        String oldValue = copyDir.getTextControl().getText();
                        String newValue = new StringBuffer(oldValue).replace(e.start, e.end,e.text).toString();
                        // The event's source is this listener, not the page; doit is never
                        // cleared, so the edit always goes through.
                        panel.propertyChange(
                                new PropertyChangeEvent(this,
                                        "obvivex.newproject.copydir",oldValue,newValue));
                    }
                }
        );
        outDir = createStringFieldEditor("obvivex.newproject.outdir",
                VresourceBundle.getString("out_dir_lbl"), 
                dirGroup,
                new VerifyListener() {
                    public void verifyText(VerifyEvent e) {
                        // Same forwarding as the copy folder, under the output folder's key.
                        String oldValue = outDir.getTextControl().getText();
                        String newValue = new StringBuffer(oldValue).replace(e.start, e.end,e.text).toString();
                        panel.propertyChange(
                                new PropertyChangeEvent(this,
                                        "obvivex.newproject.outdir",oldValue,newValue));
                    }
                }
        );
        // The resource, logs and data folders pass null, so their edits are not forwarded to the
        // panel.
        resourceDir =     createStringFieldEditor("obvivex.newproject.resourcesdir",
                VresourceBundle.getString("res_dir_lbl"), 
                dirGroup,
                null);
        logsDir = createStringFieldEditor("obvivex.newproject.logsdir",
                VresourceBundle.getString("logs_dir_lbl"), 
                dirGroup,
                null);
        dataDir = createStringFieldEditor("obvivex.newproject.datadir",
                VresourceBundle.getString("data_dir_lbl"), 
                dirGroup,
                null);
        errsDir = createStringFieldEditor("obvivex.newproject.errsdir",
                VresourceBundle.getString("errs_dir_lbl"), 
                dirGroup,
                new VerifyListener() {
                    public void verifyText(VerifyEvent e) {
                        // Same forwarding under the errors folder's key.
                        String oldValue = errsDir.getTextControl().getText();
                        String newValue = new StringBuffer(oldValue).replace(e.start, e.end,e.text).toString();
                        panel.propertyChange(
                                new PropertyChangeEvent(this,
                                        "obvivex.newproject.errsdir",oldValue,newValue));
                    }
                });
        listDir = createStringFieldEditor("obvivex.newproject.listdir",
                VresourceBundle.getString("list_dir_lbl"), 
                dirGroup,
                new VerifyListener() {
                    public void verifyText(VerifyEvent e) {
                        // Same forwarding under the listing folder's key.
                        String oldValue = listDir.getTextControl().getText();
                        String newValue = new StringBuffer(oldValue).replace(e.start, e.end,e.text).toString();
                        panel.propertyChange(
                                new PropertyChangeEvent(this,
                                        "obvivex.newproject.listdir",oldValue,newValue));
                    }
                });
        Group isPropGroup = new Group(composite,SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.heightHint = 250;
        isPropGroup.setLayoutData(gd);
        isPropGroup.setText("obvivex.properties");
        isPropGroup.setLayout(new FillLayout());
        obvivexPropTxt = new Text(isPropGroup,SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        // Uses the stored content when the key exists, else the default; the system-properties
        // line below uses the same fallback.
        if (getPreferenceStore().contains("obvivex.newproject.ispropsfile")) {
            obvivexPropTxt.setText(getPreferenceStore().getString("obvivex.newproject.ispropsfile"));
        } else {
            obvivexPropTxt.setText(getPreferenceStore().getDefaultString("obvivex.newproject.ispropsfile"));
        }
        Group comp= new Group(composite,SWT.NONE);
        comp.setLayout(new FillLayout());
        comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        comp.setText(VresourceBundle.getString("run_sys_props_lbl"));
        sysProps = new Text(comp,SWT.BORDER);
        if (getPreferenceStore().contains("obvivex.newproject.runtimesysprops")) {
            sysProps.setText(getPreferenceStore().getString("obvivex.newproject.runtimesysprops"));
        } else {
            sysProps.setText(getPreferenceStore().getDefaultString("obvivex.newproject.runtimesysprops"));
        }
    }
    private MyStringFieldEditor createStringFieldEditor(String propname,
            String label,
            Composite parent,
            VerifyListener listener ) {
        // Binds the editor to this page and the store, loads its value, and only then attaches the
        // listener, so the initial load sends no notification while panel is still null; a null
        // listener attaches nothing.
        MyStringFieldEditor Return = new MyStringFieldEditor(
                propname,
                label, 
                parent);
        Return.setPage(this);
        Return.setPreferenceStore(getPreferenceStore());
        Return.load();
        if (listener != null) {
            Return.getTextControl().addVerifyListener(listener);
        }
        return Return;        
    }
    public void init(IWorkbench workbench) {
        setPreferenceStore(ObvivexEditorPlugin.getDefault().getPreferenceStore());
    }
    @Override
    public boolean performOk() {
        // Folder editors store first, then the two plain texts, and then the panel writes its own
        // settings before the base class finishes.
        sourceDir.store();
        copyDir.store();
        outDir.store();
        resourceDir.store();
        listDir.store();
        logsDir.store();
        errsDir.store();
        dataDir.store();
        getPreferenceStore().setValue("obvivex.newproject.ispropsfile",
                obvivexPropTxt.getText());
        getPreferenceStore().setValue("obvivex.newproject.runtimesysprops",
                sysProps.getText());
        panel.performOk(null, false);
        return super.performOk();
    }
    @Override
    protected void performDefaults() {
        // loadDefault sets each editor's text, which fires the attached verify listeners, so the
        // panel sees the default folder names before its own performDefaults runs.
        sourceDir.loadDefault();
        copyDir.loadDefault();
        outDir.loadDefault();
        resourceDir.loadDefault();
        listDir.loadDefault();
        logsDir.loadDefault();
        errsDir.loadDefault();
        dataDir.loadDefault();
        obvivexPropTxt.setText(getPreferenceStore().getDefaultString("obvivex.newproject.ispropsfile"));
        sysProps.setText(getPreferenceStore().getDefaultString("obvivex.newproject.runtimesysprops"));
        // panel stays null until createOptionsMask has run.
        if (panel != null) {
            panel.performDefaults();
        }
    }    
}
