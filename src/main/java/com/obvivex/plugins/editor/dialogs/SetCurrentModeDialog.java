/*
 * Modal JFace dialog that shows the given modes as radio buttons under a title built from the
 * resource name, and returns the chosen mode when confirmed. A selection listener on each button
 * copies its text into selMode, which openDialog returns after OK.
 */
package com.obvivex.plugins.editor.dialogs;

import com.obvivex.plugins.editor.VresourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class SetCurrentModeDialog extends Dialog {

	private Button[] modeBtn;
	private String selMode;
	private String[] modes;
	private String resourceName;

	public SetCurrentModeDialog(Shell parentShell, String resourceName,
			String[] modes, String selMode) {
		super(parentShell);
		this.modes = modes;
		this.selMode = selMode;
		this.resourceName = resourceName;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(resourceName + " - "
				+ VresourceBundle.getString("set_curr_mode_title"));
	}

	protected Control createDialogArea(Composite parent) {

		Composite composite = (Composite) super.createDialogArea(parent);

		composite.setLayout(new FillLayout());
		Group group = new Group(composite, SWT.NONE);
		group.setText(VresourceBundle.getString("curr_mode_lbl"));
		GridLayout layout = new GridLayout();
		group.setLayout(layout);

		// The array is sized to every mode, but an entry equal to "Default" gets no button, which
		// leaves null at its index.
		modeBtn = new Button[modes.length];
		for (int i = 0; i < (modeBtn.length); i++) {
			if (!modes[i].equals("Default")) {
				modeBtn[i] = new Button(group, SWT.RADIO);
				modeBtn[i].setText(modes[i]);
				// Preselects the current mode. If it matches no shown button, nothing is selected
				// and selMode keeps its initial value.
				if (modes[i].equals(selMode)) {
					modeBtn[i].setSelection(true);
				}

				modeBtn[i].addSelectionListener(new SelectionAdapter() {

					public void widgetSelected(SelectionEvent e) {
						// A radio button also fires when it loses its selection, so only the newly
						// selected button updates selMode.
						if (((Button) e.widget).getSelection()) {
							selMode = ((Button) e.widget).getText();
						}
					}
				});
			}
		}
		return composite;
	}

	/**
	 * Returns null when the dialog is cancelled or closed.
	 */
	public String openDialog() {
		return (open() == OK ? selMode : null);
	}
}
