package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Event;

/**
 * Action used to remove all viewable variables in Obvivex Variables View
 */
public class RemoveAllVariablesAction extends ObvivexAbstractAction
{


	public static final String rcsid = "$Id: RemoveAllVariablesAction.java,v 1.1 2007/02/02 16:14:29 devuser Exp $";


	public RemoveAllVariablesAction()
	{
		super("removeVarAction.", 1);
	}


	/**
	 * With no default debug target this does nothing.
	 */
	public void run()
	{
		// Get the debug target and remove all viewable variables
		if (ObvivexDebugTarget.getDefault () != null) ObvivexDebugTarget.getDefault ().removeAllVariables ();
	}

	public void runWithEvent(IAction action, Event event)
	{
		run ();
	}


}
