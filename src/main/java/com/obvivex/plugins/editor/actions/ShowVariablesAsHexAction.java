/*
 * Keeps the check box and the stored hex preference in step: init copies the preference into the
 * box, and runWithEvent copies the box back.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Event;

/**
 * Check box bound to the "obvivex.variableview.showhex" preference; toggling it re-reads and
 * redraws the variables of the current debug target.
 */
public class ShowVariablesAsHexAction extends ObvivexThreadAction {

    public ShowVariablesAsHexAction() {
        super("showVarHexAction.", IAction.AS_CHECK_BOX);
    }

    public void runWithEvent(IAction action, Event event) {
        IPreferenceStore store = ObvivexEditorPlugin.getDefault().getPreferenceStore();
        // The old value is read before the write so the variables are refreshed only on a real
        // change. For example, stored false and box true refreshes both the model and the view,
        // while stored true and box true does nothing more.
        boolean oldVal = store.getBoolean("obvivex.variableview.showhex");
        store.setValue("obvivex.variableview.showhex", action.isChecked());
        ObvivexDebugTarget target;
        if (oldVal != action.isChecked()) {
            // With no debug target nothing is refreshed, but the new preference is still stored.
            if ((target = ObvivexDebugTarget.getDefault()) != null) {
                target.refreshVariables();
                target.refreshVariablesView();
            }
        }
    }

    public void init(IAction action) {
        super.init(action);
        // The box starts out matching the stored value, or the store's default when the key was
        // never set.
        action.setChecked(ObvivexEditorPlugin.getDefault().getPreferenceStore().getBoolean(
                "obvivex.variableview.showhex"));
    }

}
