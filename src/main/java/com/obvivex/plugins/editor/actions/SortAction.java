/*
 * Check-box action for outline sorting that writes its check state to the plugin preference store.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;

public class SortAction extends ObvivexAbstractAction {

    public SortAction() {
        super("sortAction.", IAction.AS_CHECK_BOX);
    }

    /**
     * Stores the check state under "obvivex.outlinesort.enabled".
     */
    public void run() {
        IPreferenceStore store = ObvivexEditorPlugin.getDefault().getPreferenceStore();
        String oldVal = store.getString("obvivex.outlinesort.enabled");
        store.setValue("obvivex.outlinesort.enabled", isChecked());
        // An explicit event is sent, with null as the old value and the check state as the new
        // one, only when the earlier read gave null.
        if (oldVal == null) {
            store.firePropertyChangeEvent("obvivex.outlinesort.enabled",
                    null, new Boolean(isChecked()));
        }
    }

}
