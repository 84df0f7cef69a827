/*
 * Modal dialog for entering or editing one name/value pair, with the name field fixed when a
 * default name is supplied. On OK, the text of both fields is copied into var and val, which are
 * package-visible so the caller can read them after open returns.
 */
package com.obvivex.plugins.editor.dialogs;

import com.obvivex.plugins.editor.VresourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class VariableDialog extends Dialog {

	private Text varTxt;
	private Text valTxt;
	/**
	 * These hold the defaults until OK replaces them with the field contents; after Cancel they
	 * still hold the defaults, which may be null.
	 */
	String var;
	String val;
	private String title;

	public VariableDialog(Shell shell, String title, String defVar, String defVal) {
		super(shell);
		this.title = title;
		this.var = defVar;
		this.val = defVal;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	/**
	 * Creates and returns the contents of this dialog's client area.
	 * 
	 * @param parent
	 *            the parent composite to contain the dialog area
	 * @return the dialog area control
	 */
	protected Control createDialogArea(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		Label varLabel = new Label(composite, SWT.NONE);
		varLabel.setText(VresourceBundle.getString("varname_lbl") + ":");
		varTxt = new Text(composite, SWT.BORDER);
		// A given name is shown read-only, so only its value can change; with null, the field
		// starts empty and editable.
		if (var != null) {
			varTxt.setText(var);
			varTxt.setEditable(false);
		}
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		// A width hint of 350 pixels sets each field's preferred width, so the dialog opens wide
		// enough for long values.
		gridData.widthHint = 350;
		varTxt.setLayoutData(gridData);

		Label valLabel = new Label(composite, SWT.NONE);
		valLabel.setText(VresourceBundle.getString("value_lbl") + ":");
		valTxt = new Text(composite, SWT.BORDER);
		if (val != null) {
			valTxt.setText(val);
		}
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.widthHint = 350;
		valTxt.setLayoutData(gridData);

		return composite;
	}

	protected void okPressed() {
		// Read before super.okPressed closes the dialog and disposes the text widgets.
		var = varTxt.getText();
		val = valTxt.getText();
		super.okPressed();
	}

}
