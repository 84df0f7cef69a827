/*
 * Toggles a watchpoint on a name taken from the editor: the selected text, or the editor's last
 * selected fragment when the selection is empty. The debug target first decides whether that name
 * can take a watchpoint. If it cannot, an "operation unavailable" message from the resource bundle
 * is logged instead of toggling.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.obvivex.plugins.editor.util.PluginUtilities;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.TextSelection;

/**
 * This class represents the action which allows to
 * set/unset a watch point.
 *
 */ 
public class ToggleWatchpointAction extends ObvivexThreadAction {

    public static final String ID = "com.obvivex.plugins.editor.actions.ToggleWatchpointAction";
    
    /**
     * Editor given to the constructor. It supplies both the text selection and the fallback
     * fragment, and it is passed on to the toggle call.
     */
    private ObvivexEditor editor;
    
    
	/**
	 * Constructor.
	 */
    public ToggleWatchpointAction(ObvivexEditor editor) {
        super("toggleWatchpointAction.", IAction.AS_PUSH_BUTTON);
        this.editor = editor;
    }
    
    
    public void update() {
    }

    
    public void run() {
        TextSelection selection = getSelection();
        String sel = selection.getText();
        // A caret-only selection has empty text, so the editor's last recorded fragment is used
        // instead.
        if (sel.length() == 0) {
        	sel = editor.getLastSelectedFragment();
        }
        if (ObvivexDebugTarget.canToggleWatchpoints(sel)) { 
	        try {
	        	ObvivexDebugTarget.toggleWatchpoints(editor, sel);
	        } catch (CoreException e) {
	        }
        } else {
			// Reached when the debug target rejects the name, including the fallback fragment.
			PluginUtilities.logMessage(VresourceBundle.getString("operation_unavailable_msg"), 
					2);
        }
    }
    
    
    /**
     * Gets the selection.
     *
     * @return the selection
     */
    public final TextSelection getSelection() {
        // Reads this action's own editor field. The cast assumes a TextSelection, so any other
        // selection type throws ClassCastException.
        return (TextSelection) editor.getSelectionProvider().getSelection();
    }
}
