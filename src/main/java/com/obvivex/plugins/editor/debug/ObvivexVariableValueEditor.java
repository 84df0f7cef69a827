/*
 * Supplies the dialog-based editor for Obvivex variables: editVariable shows the current text, and
 * on OK saveVariable sends the new text to the debugger through verifyValue and stores it as the
 * displayed value only when the debugger accepts it.
 */
package com.obvivex.plugins.editor.debug;

import com.obvivex.plugins.editor.dialogs.ChangeVariableValueInputDialog;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.ui.actions.IVariableValueEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class ObvivexVariableValueEditor implements IVariableValueEditor {

	public boolean editVariable(final IVariable variable, Shell shell) {
		try {
			String value = variable.getValue().getValueString();
			ChangeVariableValueInputDialog d = new ChangeVariableValueInputDialog(shell, "Set Value", 
					"Enter a new value for " + variable.getName(), value, null);
			// The value is assigned only when OK confirms it.
			if (d.open() == Window.OK) {
				saveVariable(variable, d.getValue(), shell);
			}
		} catch (DebugException e) { }
		// Returning true tells the view that this editor handled the edit even when it was
		// cancelled or failed, so no default editor runs.
		return true;
	}

	public boolean saveVariable(IVariable variable, String expression, Shell shell) {
		if (variable instanceof ObvivexVariable) {
			try {
				if (((ObvivexVariable) variable).verifyValue(expression)) { 
					variable.setValue(expression);	
				}
			} catch (DebugException e) { }
		}
		return true;
	}
}
