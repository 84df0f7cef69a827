/*
 * Shows a workbench preference page that edits four settings in the plugin's preference store: the
 * compiler path, the compiler options, the build file path and whether to prompt with the
 * compilation result. init must run before createContents, because each field editor is given
 * getPreferenceStore() and immediately loads from it. The editors are wired by hand with setPage,
 * setPreferenceStore and load, so performOk and performDefaults must list every editor explicitly.
 * The layout is a single-column outer composite containing a three-column grid, with example
 * labels chosen by operating system.
 */
package com.obvivex.plugins.editor.preferences;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for COBOL Editor.
 */

public class ObvivexPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * These fields are assigned only in createContents. performOk and performDefaults dereference
	 * them, so both need createContents to have run first.
	 */
	private FileFieldEditor javacCompilerEditor;
	private FileFieldEditor iscobolBuildEditor;
	private StringFieldEditor javacCompOptEditor;
	private BooleanFieldEditor showCompileResultEditor;
	
	/**
	 * @see PreferencePage#createContents(Composite)
	 */

	protected Control createContents(Composite parent) {

		GridData gd;
		
	    Composite composite = new Composite(parent, SWT.NONE);

	    GridLayout gl = new GridLayout();
	    gl.numColumns = 1;
	    composite.setLayout(gl);
	    
	    Label lbl = new Label(composite, SWT.NONE);
	    lbl.setText(VresourceBundle.getString("general_settings_lbl"));
	    gd = new GridData();
	    gd.heightHint = 40;
	    lbl.setLayoutData(gd);
	    
	    Composite comp2 = new Composite(composite, SWT.NONE);
	    gl = new GridLayout();
	    // Three columns match a FileFieldEditor row: the label, the text field and the browse
	    // button.
	    gl.numColumns = 3;
	    comp2.setLayout(gl);
	    comp2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    
	    // The true argument makes the editor accept only absolute file paths.
	    javacCompilerEditor = new FileFieldEditor(
	    		ObvivexPreferenceInitializer.JAVAC_COMPILER,
	    		VresourceBundle.getString("java_compiler_lbl"),
	    		true, 
	    		comp2);
	    javacCompilerEditor.setPage(this);
	    javacCompilerEditor.setPreferenceStore(this.getPreferenceStore());
	    // Reads the current store value into the field. The store must already be set, which is
	    // why setPreferenceStore comes before this call.
	    javacCompilerEditor.load();

		lbl = new Label(comp2, SWT.NONE);
	    gd = new GridData();
	    gd.horizontalSpan = 3;
	    gd.heightHint = 30;
	    lbl.setLayoutData(gd);
	    // The Linux example text is shown only on Linux; every other OS gets the win32 text.
	    lbl.setText(Platform.getOS().equals(Platform.OS_LINUX) 
	    		    	? VresourceBundle.getString("eg_javac_compiler_linux_lbl")
	    		    	: VresourceBundle.getString("eg_javac_compiler_win32_lbl"));

	    // ****************** Javac Compiler Options *****************************************
	    
	    Composite comp3 = new Composite(comp2, SWT.NONE);
	    gl = new GridLayout();
	    // Two columns fit the StringFieldEditor's label and text. horizontalSpan 3 makes the
	    // composite span the whole row of comp2.
	    gl.numColumns = 2;
	    comp3.setLayout(gl);
	    gd = new GridData(GridData.FILL_HORIZONTAL);
	    gd.horizontalSpan = 3;
	    comp3.setLayoutData(gd);
	    
	    
	    javacCompOptEditor = new StringFieldEditor(
	    		ObvivexPreferenceInitializer.JAVAC_COMPILER_OPTIONS,
	    		VresourceBundle.getString("java_comp_opt_lbl"), comp3);
	    javacCompOptEditor.setPage(this);
	    javacCompOptEditor.setPreferenceStore(this.getPreferenceStore());
	    javacCompOptEditor.load();
	 
	    // ****************** obviVex Build editor *****************************************
	    comp3 = new Composite(comp2, SWT.NONE);
	    gl = new GridLayout();
	    gl.numColumns = 3;
	    comp3.setLayout(gl);
	    gd = new GridData(GridData.FILL_HORIZONTAL);
	    gd.horizontalSpan = 3;
	    gd.widthHint = 600;
	    comp3.setLayoutData(gd);
	    
	    iscobolBuildEditor = new FileFieldEditor(
	    		ObvivexPreferenceInitializer.OBVIVEX_BUILD,
	    		VresourceBundle.getString("default_build_lbl"),
	    		true, 
	    		comp3);
	    iscobolBuildEditor.setPage(this);
	    iscobolBuildEditor.setPreferenceStore(this.getPreferenceStore());
	    iscobolBuildEditor.load();

	    lbl = new Label(comp2, SWT.NONE);
	    gd = new GridData();
	    gd.horizontalSpan = 3;
	    lbl.setLayoutData(gd);
	    lbl.setText(Platform.getOS().equals(Platform.OS_LINUX) 
	    		    	? VresourceBundle.getString("eg_obvivex_build_linux_lbl")
	    		    	: VresourceBundle.getString("eg_obvivex_build_win32_lbl"));
	    
	    // Separator
	    lbl = new Label(composite, SWT.NONE);
	    gd = new GridData();
	    gd.heightHint = 10;
	    lbl.setLayoutData(gd);

	    // Prompt on compilation result
	    showCompileResultEditor = new BooleanFieldEditor(
	    		ObvivexPreferenceInitializer.PROMPT_COMPILATION_RESULT,
	    	    VresourceBundle.getString("prompt_comp_result_lbl"),
	    	    composite);
	    showCompileResultEditor.setPage(this);
	    showCompileResultEditor.setPreferenceStore(this.getPreferenceStore());
	    showCompileResultEditor.load();
	    
	    // Separator
	    lbl = new Label(composite, SWT.NONE);
	    gd = new GridData();
	    gd.heightHint = 10;
	    lbl.setLayoutData(gd);

	    return composite;
	}

	/**
	 * @see IWorkbenchPreferencePage#init(IWorkbench)
	 */

	public void init(IWorkbench workbench) {
		// Sets the store that createContents hands to every field editor.
		setPreferenceStore(ObvivexEditorPlugin.getDefault().getPreferenceStore());
	}

	/**
	 * @see PreferencePage#performOk()
	 */

	public boolean performOk() {
		 // Writes each editor's current text or check state into the store before the base class
		 // completes the OK.
		 javacCompilerEditor.store();
		 javacCompOptEditor.store();
		 iscobolBuildEditor.store();
		 showCompileResultEditor.store();
		 return super.performOk();
	}

	/**
	 * @see PreferencePage#performDefaults()
	 */

	protected void performDefaults() {
		 // No default is registered for the compiler path, the compiler options or the build path,
		 // so these three fields become empty, while the prompt checkbox returns to true. Nothing
		 // is saved until performOk.
		 javacCompilerEditor.loadDefault();
		 javacCompOptEditor.loadDefault();
		 iscobolBuildEditor.loadDefault();
		 showCompileResultEditor.loadDefault();
	}

}
