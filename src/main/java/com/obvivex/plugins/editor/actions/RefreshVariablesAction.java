package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Event;

/**
 * Action used to refresh viewable variables in Obvivex Variables View
 */
public class RefreshVariablesAction extends ObvivexThreadAction
{

	public RefreshVariablesAction()
	{
		super("refreshVarAction.", 1);
	}

	/**
	 * Acts on the default debug target rather than the selected thread's target; with no default
	 * target it does nothing.
	 */
	public void run()
	{
		// Get the debug target and refresh the variables list
		ObvivexDebugTarget target = ObvivexDebugTarget.getDefault ();
		if (target == null) return;
		target.refreshVariables ();
		target.refreshVariablesView ();
	}

	public void runWithEvent(IAction action, Event event)
	{
		run ();
	}

}
