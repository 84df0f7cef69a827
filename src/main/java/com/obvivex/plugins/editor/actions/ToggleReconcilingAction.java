package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Action to enable/disable reconciling.
 * 
 */
public class ToggleReconcilingAction extends TextEditorAction {
	
	public static final String ID = "com.obvivex.plugins.editor.actions.ToggleReconcilingAction";
    



	/**
	 * Constructor.
	 */
	public ToggleReconcilingAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
		super(bundle, prefix, editor, IAction.AS_CHECK_BOX);
	}
	
	
	/* (non-Javadoc)
     * @see org.eclipse.jface.action.IAction#run()
     */
    
	public void run() {
		// Stores the check state under "obvivex.reconciling.enabled"; this action does not start or
		// stop reconciling itself.
		ObvivexEditorPlugin.getDefault().getPreferenceStore().setValue("obvivex.reconciling.enabled", isChecked());
	}
}
