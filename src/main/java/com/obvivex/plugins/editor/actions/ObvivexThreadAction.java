/*
 * Base for actions that work on a suspended debug thread. Each selection change and each debug
 * event re-evaluates the enabled state from the debug target's selected thread. The constructor
 * registers the action with the debug plugin, so dispose must be called to unregister it.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.obvivex.plugins.editor.debug.ObvivexThread;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.texteditor.IUpdate;

public abstract class ObvivexThreadAction 
				extends ObvivexAbstractAction
				implements IUpdate, IDebugEventSetListener
{
	protected ObvivexThread selectedThread;
	
	public ObvivexThreadAction(String prefix, int style) {
		super(prefix, style);
		DebugPlugin.getDefault().addDebugEventListener(this);
	}
	
	public void update() {
        // The assignment inside the condition caches the selected thread for subclasses; when
        // there is no debug target, the short-circuit leaves the previous selectedThread
        // untouched.
        boolean en = ObvivexDebugTarget.getDefault()!=null &&
			(selectedThread=ObvivexDebugTarget.getSelectedThread())!=null && 
			selectedThread.isSuspended(); 
		setEnabled(en);
        // proxy may be null; when present it is kept in the same enabled state as this action.
        if(proxy!=null) {
            proxy.setEnabled(en);
        }
	}
	
	public void selectionChanged(IAction action, ISelection sel) {
		update();
	}
	
	public void handleDebugEvents(DebugEvent[] events) {
        update();
	}

	public void dispose() {
		DebugPlugin.getDefault().removeDebugEventListener(this);
	}
}
