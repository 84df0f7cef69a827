package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.obvivex.plugins.editor.debug.ObvivexVariable;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Event;

/**
 * Action used to remove selected viewable variables from Obvivex Variables View
 */
public class RemoveVariableAction extends ObvivexAbstractAction
{

	public static final String rcsid = "$Id: RemoveVariableAction.java,v 1.1 2007/02/02 16:14:29 devuser Exp $";
	private ObvivexVariable selection;

	public RemoveVariableAction()
	{
		super("removeVarAction.", 1);
	}

	/**
	 * Only the first selected element is kept, and only when it is a ObvivexVariable; any other
	 * selection clears it, so run then does nothing.
	 */
	public void selectionChanged(IAction action, ISelection sel)
	{
		selection = null;
		if (sel instanceof IStructuredSelection)
		{
			IStructuredSelection ss = (IStructuredSelection) sel;
			Object [] elems = ss.toArray ();
			if (
				elems != null && elems.length > 0 && elems [0] instanceof ObvivexVariable
			)
			{
				selection = (ObvivexVariable) elems [0];
			}
		}
	}

	/**
	 * Removal goes through the debug target that owns the selected variable.
	 */
	public void run()
	{
		if (selection != null)
		{
			((ObvivexDebugTarget) selection.getDebugTarget()).removeVariable (selection);
		}
	}

	public void runWithEvent(IAction action, Event event)
	{
		run ();
	}

}
