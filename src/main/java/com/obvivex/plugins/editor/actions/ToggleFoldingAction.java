package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Action to enable/disable folding.
 */
public class ToggleFoldingAction extends TextEditorAction {
	
	
	/**
	 * Constructor.
	 */
	public ToggleFoldingAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
		super(bundle, prefix, editor, IAction.AS_CHECK_BOX);
	}
	
	
	/* (non-Javadoc)
     * @see org.eclipse.jface.action.IAction#run()
     */
    
	public void run() {
		// Only the preference is written; listeners on "obvivex.folding.enabled" are expected to
		// apply the change.
		boolean b = isChecked();
		ObvivexEditorPlugin.getDefault().getPreferenceStore().setValue("obvivex.folding.enabled", b);
	}
}
