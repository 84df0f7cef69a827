/*
 * Input dialog for a variable's new value. Its text field wraps over several lines, starts about
 * four lines tall and grows with the resizable dialog.
 */
package com.obvivex.plugins.editor.dialogs;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Input dialog with a multi-line text, used to enter a new value for a variable; the validator
 * decides whether OK is enabled.
 */
public class ChangeVariableValueInputDialog extends InputDialog {

    public ChangeVariableValueInputDialog(Shell parentShell, String title,
            String message, String initialValue, IInputValidator validator) {
        super(parentShell, title, message, initialValue, validator);
    }

    protected int getInputTextStyle() {
        // The superclass reads this when it creates the text field; MULTI and WRAP let long values
        // span lines, and V_SCROLL scrolls past the visible height.
        return SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL;
    }

    protected Control createDialogArea(Composite parent) {
        Control area = super.createDialogArea(parent);
        // Relies on the superclass having already created the text and given it GridData layout
        // data; the cast fails otherwise.
        GridData gd = (GridData) getText().getLayoutData();
        gd.heightHint = convertHeightInCharsToPixels(4);
        // Filling and grabbing vertical space lets the text, not the message above it, take any
        // extra height when the dialog is resized.
        gd.verticalAlignment = GridData.FILL;
        gd.grabExcessVerticalSpace = true;
        return area;
    }

    protected boolean isResizable() {
        return true;
    }
}
