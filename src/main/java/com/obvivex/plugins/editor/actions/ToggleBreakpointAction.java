/*
 * Toggles a line breakpoint on the line where the mouse was last pressed in the editor. It first
 * reads that line's text and asks the debug target whether a breakpoint may go there. Only when
 * the answer is yes does it call the toggle, which receives the editor and the line index.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * 
 * This class represents the action which allows to set/unset breakpoints.
 * 
 */
public class ToggleBreakpointAction extends ObvivexEditorAction {

    public static final String ID = "com.obvivex.plugins.editor.actions.ToggleBreakpointAction";

    public ToggleBreakpointAction(ObvivexEditor editor) {
        super(VresourceBundle.getBundle(), "toggleBreakpointAction.",
                IAction.AS_PUSH_BUTTON, editor);
    }

    public void update() {
    }

    public void run() {
        ObvivexEditor editor = getObvivexEditor();
        // The line index is passed straight to IDocument, so it must be zero-based and within the
        // document.
        int lineNumber = editor.getLastMouseDownLine(); 
        IDocument doc = editor.getViewer().getDocument();
        // If the line cannot be read, this empty text is what the breakpoint check receives.
        String text = "";
        try {
            // getLineLength counts the line delimiter, so the tested text includes the trailing
            // line break when the line has one.
            text = doc.get(doc.getLineOffset(lineNumber), doc.getLineLength(lineNumber));
        } catch (BadLocationException e) {
        }
    	if (ObvivexDebugTarget.canToggleLineBreakpoints(text)) {
	        try {
	            ObvivexDebugTarget.toggleLineBreakpoints(editor, lineNumber);
	        } catch (CoreException e) {
	        }
    	}
    }
    
}
