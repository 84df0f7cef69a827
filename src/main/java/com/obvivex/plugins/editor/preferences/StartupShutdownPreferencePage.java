/*
 * Builds a preference page with two radio groups, No and Prompt, one for importing and one for
 * exporting workspace settings. Each choice is kept as an int in the preferences returned by
 * ObvivexPreferenceInitializer.getPreferences(), where 1 means No and 2 means Prompt.
 * createContents selects the buttons from the stored values, performOk writes the values back, and
 * performDefaults selects Prompt in both groups without storing anything.
 */
package com.obvivex.plugins.editor.preferences;

import com.obvivex.plugins.editor.VresourceBundle;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class StartupShutdownPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	private Button importBtn[];	
	private Button exportBtn[];

	public StartupShutdownPreferencePage() {
	}
	
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		composite.setLayout(gl);

		Group grp1 = new Group(composite, SWT.NONE);
		grp1.setText(VresourceBundle.getString("import_workspace_settings_lbl"));
		// Each group spans the full page width, and its two-column layout puts No and Prompt on
		// one row.
		grp1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		gl = new GridLayout();
		gl.numColumns = 2;
		grp1.setLayout(gl);
		
		importBtn = new Button[2];
		// Radio buttons that share the same Group parent act as one exclusive set when the user
		// clicks them.
		importBtn[0] = new Button(grp1, SWT.RADIO);
		importBtn[0].setText("No");

		importBtn[1] = new Button(grp1, SWT.RADIO);
		importBtn[1].setText("Prompt");
		
		Group grp2 = new Group(composite, SWT.NONE);
		grp2.setText(VresourceBundle.getString("export_workspace_settings_lbl"));
		grp2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		gl = new GridLayout();
		gl.numColumns = 2;
		grp2.setLayout(gl);
		exportBtn = new Button[3];
		
		exportBtn[0] = new Button(grp2, SWT.RADIO);
		exportBtn[0].setText("No");
		
		exportBtn[1] = new Button(grp2, SWT.RADIO);
		exportBtn[1].setText("Prompt");
		
		// 1 = no, 2 = prompt
		int val = ObvivexPreferenceInitializer.getPreferences().getInt
			("iscobol.preferences.importsettings", 2);
		// If the key is missing, 2 is used, and any stored value other than 1 selects Prompt. For
		// example, 0 or 3 both show Prompt.
		if (val == 1) {
			importBtn[0].setSelection(true);
		} else {
			importBtn[1].setSelection(true);
		}
		
		val = ObvivexPreferenceInitializer.getPreferences().getInt
			("iscobol.preferences.exportsettings", 2);
		if (val == 1) {
			exportBtn[0].setSelection(true);
		} else {
			exportBtn[1].setSelection(true);
		}
		return composite;
	}

	public void init(IWorkbench workbench) {
	}
	
	/**
	 * Each group is written as 1 only when No is selected, and as 2 otherwise.
	 */
	public boolean performOk() {
		int val;
		if (importBtn[0].getSelection()) {
			val = 1;
		} else {
			val = 2;
		}
		ObvivexPreferenceInitializer.getPreferences()
			.putInt("iscobol.preferences.importsettings", val);
		
		if (exportBtn[0].getSelection()) {
			val = 1;
		} else {
			val = 2;
		}
		ObvivexPreferenceInitializer.getPreferences()
			.putInt("iscobol.preferences.exportsettings", val);

		return super.performOk();
	}

	/**
	 * Prompt is the default for both groups, which matches the fallback value 2 used in
	 * createContents.
	 */
	protected void performDefaults() {
		// setSelection does not clear the other radio buttons of the group
		importBtn[0].setSelection(false);
		importBtn[1].setSelection(true);
		exportBtn[0].setSelection(false);
		exportBtn[1].setSelection(true);
	}
}
