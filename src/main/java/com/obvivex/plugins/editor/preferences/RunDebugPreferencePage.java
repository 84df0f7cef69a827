/*
 * Builds the preference page for debug-session settings: a three-way radio choice for switching
 * back to the obviVex perspective when a debug session ends, plus five numeric text fields that
 * limit what the details view shows. init binds the plugin's preference store, and createContents
 * then builds the widgets from it. Each text edit runs validatePage, which checks all five fields
 * and marks the page valid or invalid. performOk writes the radio choice and the raw field text
 * back to the store, and performDefaults reloads default values, then validates once.
 */
package com.obvivex.plugins.editor.preferences;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class RunDebugPreferencePage
	extends PreferencePage
	implements IWorkbenchPreferencePage{

	private RadioGroupFieldEditor switchBackPerspEditor;
	private Text maxHexDumpLengthTxt;
	private Text hexDumpStartTxt;
	private Text maxArrayLengthTxt;
	private Text arrayStartTxt;
	private Text maxTextLengthTxt;
	/**
	 * When false, text edits skip validation. performDefaults clears it while it sets all five
	 * fields, so validation runs once after the last field is set instead of once per setText
	 * call.
	 */
	private boolean modifyListenerEnabled = true;

 	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		composite.setLayout(gl);
		
		Composite comp4 = new Composite(composite, SWT.NONE);
		gl = new GridLayout();
		gl.numColumns = 3;
		comp4.setLayout(gl);
		// Each inner array is a label/value pair. The value is the string form of the constant
		// that the field editor writes to the store when that button is selected.
		String[][] labelAndValues = new String[][] {
				new String[] { "Yes", Integer.toString(ObvivexPreferenceInitializer.YES) },
				new String[] { "No", Integer.toString(ObvivexPreferenceInitializer.NO) },
				new String[] { "Prompt", Integer.toString(ObvivexPreferenceInitializer.PROMPT) } };
		// Three columns put the Yes, No and Prompt buttons on one row inside comp4.
		switchBackPerspEditor = new RadioGroupFieldEditor(
				"obvivex.switchback.ispersp",
				"Switch back to obviVex perspective "
						+ "whenever terminating a debug session", 3, labelAndValues,
				comp4, true);
		// The store must be set before load(), because load() reads the current value of
		// "obvivex.switchback.ispersp" from that store.
		switchBackPerspEditor.setPage(this);
		switchBackPerspEditor.setPreferenceStore(getPreferenceStore());
		switchBackPerspEditor.load();
		{
			/// Control group of numbers //////////////////////////////////////////
			Group grp = new Group(composite, SWT.NONE);
			grp.setText("Details View Settings");
			gl = new GridLayout();
			gl.numColumns = 2;
			grp.setLayout(gl);
			
			// A single listener instance is shared by all five text fields, so an edit to any of
			// them revalidates the whole page.
			ModifyListener ml = new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					if(modifyListenerEnabled) {
						validatePage();
					}
				}
			};
			
			maxHexDumpLengthTxt = createTextField("obvivex.debug.maxhexdumplength",
					ml, "Max hex dump length for COBOL variables:", grp);
			hexDumpStartTxt = createTextField("obvivex.debug.hexdumpstartoffset",
					ml, "Starting offset into hex dump " +
					"when max length is exceeded:", grp);
			maxArrayLengthTxt = createTextField("obvivex.debug.maxarraylength",
					ml, "Max array length for COBOL arrays:", grp);
			arrayStartTxt = createTextField("obvivex.debug.startarrayindex",
					ml, "Starting index into array " + 
					"when max length is exceeded:", grp);
			maxTextLengthTxt = createTextField("obvivex.debug.maxtextlength",
					ml, "Max text length for COBOL variables:", grp);
		}
		
		return composite;
	}
		
	/**
	 * Adds a label and a right-aligned text field to grp. Because grp has two columns, each call
	 * fills one row, with the label on the left.
	 */
	private Text createTextField(String propName, ModifyListener ml,
			String labelText, Group grp) {
		Label lbl = new Label(grp, SWT.NONE);
		lbl.setText(labelText);
		Text text = new Text(grp, SWT.BORDER | SWT.RIGHT);
		GridData gd = new GridData();
		gd.widthHint = 50;
		text.setLayoutData(gd);
		// The initial text is read through ObvivexEditorPlugin.getStringFromStore, while performOk
		// and performDefaults use getPreferenceStore().
		text.setText(ObvivexEditorPlugin.getStringFromStore(propName));
		text.addModifyListener(ml);
		return text;
	}

	public void init(IWorkbench workbench) {
		setPreferenceStore(ObvivexEditorPlugin.getDefault().getPreferenceStore());
	}
	
	/**
	 * After a change occurs, this validates that the newly entered
	 * fields are valid
	 */
	private void validatePage() {
		// Validation stops at the first failing field, so only one message is shown at a time, and
		// it belongs to the earliest bad field in page order.
		String error = validatePage0();
		setErrorMessage(error);
		// An invalid page lets the preference dialog hold back OK, so performOk never stores text
		// that failed these checks.
		setValid(error == null);
		updateApplyButton();
	}
	
	/**
	 * After a change occurs, this validates that the newly entered
	 * fields are valid
	 */
	private String validatePage0() {
		// Integer.parseInt does not trim its input, so an empty field, " 5" or "abc" all fall into
		// the catch and give the "Invalid ..." message. For example, "1025" gives "must be <=
		// 1024", and "0" gives "must be > 0".
		try {
			int maxHexDumpLength = Integer.parseInt(maxHexDumpLengthTxt.getText());
			if(maxHexDumpLength <= 0) {
				return "Max hex dump length must be > 0";
			} else if(maxHexDumpLength > 1024) {
				return "Max hex dump length must be <= 1024";
			}
		} catch(NumberFormatException ex) {
			return "Invalid max hex dump length";
		}
		
		try {
			int startHexDumpOffset = Integer.parseInt(hexDumpStartTxt.getText());
			// The start offset has only a lower bound. It is not checked against the max hex dump
			// length, so 5000 passes even when the max is 1024.
			if(startHexDumpOffset <= 0) {
				return "Start hex dump offset must be > 0";
			}
		} catch(NumberFormatException ex) {
			return "Invalid start hex dump offset";
		}
		
		try {
			// The max array length must be from 1 to 100, and the start index below has only the
			// "> 0" check.
			int maxArrayLength = Integer.parseInt(maxArrayLengthTxt.getText());
			if(maxArrayLength <= 0) {
				return "Max array length must be > 0";
			} else if(maxArrayLength > 100) {
				return "Max array length must be <= 100";
			}
		} catch(NumberFormatException ex) {
			return "Invalid max array length";
		}

		try {
			int startArrayIndex = Integer.parseInt(arrayStartTxt.getText());
			if(startArrayIndex <= 0) {
				return "Start array index must be > 0";
			}
		} catch(NumberFormatException ex) {
			return "Invalid start array length";
		}

		try {
			// The max text length must be from 1 to 2048, and 2049 fails here.
			int maxTextLength = Integer.parseInt(maxTextLengthTxt.getText());
			if(maxTextLength <= 0) {
				return "Max text length must be > 0";
			} else if(maxTextLength > 2048) {
				return "Max text length must be <= 2048";
			}
		} catch(NumberFormatException ex) {
			return "Invalid max text length";
		}

		// A null result means all five fields parsed and are within range.
		return null;
	}

	public boolean performOk() {
		// Writes the selected radio value string under "obvivex.switchback.ispersp".
		switchBackPerspEditor.store();
		
		IPreferenceStore store = getPreferenceStore();
		// The text is stored as a string exactly as typed. It is parsed only inside validatePage0.
		store.setValue("obvivex.debug.maxhexdumplength",
				maxHexDumpLengthTxt.getText());
		store.setValue("obvivex.debug.hexdumpstartoffset",
				hexDumpStartTxt.getText());
		store.setValue("obvivex.debug.maxarraylength",
				maxArrayLengthTxt.getText());
		store.setValue("obvivex.debug.startarrayindex",
				arrayStartTxt.getText());
		store.setValue("obvivex.debug.maxtextlength",
				maxTextLengthTxt.getText());
		
		// PreferencePage.performOk returns true, so the dialog closes once the values are written.
		return super.performOk();
	}

	protected void performDefaults() {
		// Selects the radio button that matches the store's default value, without writing
		// anything to the store.
		switchBackPerspEditor.loadDefault();
		
		modifyListenerEnabled = false;
		IPreferenceStore store = getPreferenceStore();
		maxHexDumpLengthTxt.setText(
				store.getDefaultString("obvivex.debug.maxhexdumplength"));
		hexDumpStartTxt.setText(
				store.getDefaultString("obvivex.debug.hexdumpstartoffset"));
		maxArrayLengthTxt.setText(
				store.getDefaultString("obvivex.debug.maxarraylength"));
		arrayStartTxt.setText(
				store.getDefaultString("obvivex.debug.startarrayindex"));
		maxTextLengthTxt.setText(
				store.getDefaultString("obvivex.debug.maxtextlength"));
		// Validates the loaded defaults once, so that an error left by an earlier edit is cleared
		// or updated.
		validatePage();
		modifyListenerEnabled = true;
	}
}
