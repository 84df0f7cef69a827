/*
 * Toggle target for the editor: line breakpoints and watchpoints are passed to static methods of
 * ObvivexDebugTarget, but only for an ObvivexEditor with a text selection. Method breakpoints are
 * not supported.
 */
package com.obvivex.plugins.editor.debug;

import com.obvivex.plugins.editor.ObvivexEditor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Provides support for toggling Obvivex breakpoints in an editor
 */
public class ObvivexBreakpointAdapter implements IToggleBreakpointsTarget {
    
    public void toggleLineBreakpoints(IWorkbenchPart part, ISelection selection) 
	throws CoreException {
        if(part instanceof ObvivexEditor &&
		   selection instanceof TextSelection)
		{
            ObvivexDebugTarget.toggleLineBreakpoints((ObvivexEditor)part, (TextSelection)selection);
        }
	}

    public boolean canToggleLineBreakpoints(IWorkbenchPart part, ISelection selection) {
        if(part instanceof ObvivexEditor &&
		   selection instanceof TextSelection)
		{            
            return ObvivexDebugTarget.canToggleLineBreakpoints((ObvivexEditor)part, (TextSelection)selection);
        }
		return false;
	}

    public void toggleMethodBreakpoints(IWorkbenchPart part,ISelection selection) 
	throws CoreException {
	}

	/**
	 * Always false, matching the empty toggleMethodBreakpoints.
	 */
	public boolean canToggleMethodBreakpoints(IWorkbenchPart part, ISelection selection) {
		return false;
	}

	public void toggleWatchpoints(IWorkbenchPart part, ISelection selection) 
	throws CoreException {
        if(part instanceof ObvivexEditor &&
		   selection instanceof TextSelection)
		{
            // Watchpoints are toggled from the selected text alone, not from its position in the
            // document.
            ObvivexDebugTarget.toggleWatchpoints((ObvivexEditor)part, ((TextSelection)selection).getText());
        }
	}

    public boolean canToggleWatchpoints(IWorkbenchPart part, ISelection selection) {
        // Unlike the other checks, the part's type is not tested here, so any text selection is
        // passed to the target.
        if(selection instanceof TextSelection)
		{
            return ObvivexDebugTarget.canToggleWatchpoints((TextSelection)selection);
        }
		return false;
	}
}
