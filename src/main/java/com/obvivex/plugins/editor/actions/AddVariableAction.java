/*
 * Asks the user for a variable name, prefilled with any text selected in the active editor, and
 * adds it to the variables displayed for the selected thread. The name is parsed through
 * TokenManager and VarName into a VariableIdentifier. A display command for the top stack frame's
 * program is then sent synchronously and its response handled. Finally the variables and their
 * view are refreshed.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.obvivex.plugins.editor.debug.ObvivexStackFrame;
import com.obvivex.plugins.editor.debug.util.TokenManager;
import com.obvivex.plugins.editor.debug.util.VarName;
import com.obvivex.plugins.editor.dialogs.AddVariableDialog;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.veryant.debugger.protocol.CommandDisplay;
import com.veryant.debugger.protocol.VariableIdentifier;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;

/**
 * Action used to add a viewable variable in Obvivex Variable View
 */
public class AddVariableAction extends ObvivexThreadAction
{


	public AddVariableAction()
	{
		super("displayAction.", 1);
	}


	public void run ()
	{
		ISelection sel = null;
		String def = null;

		ObvivexEditor ed = PluginUtilities.getActiveObvivexEditor ();
		// Only a text selection supplies the default name; with no active editor the dialog gets
		// no parent shell and no default.
		if (ed != null && (sel = ed.getSelectionProvider ().getSelection ()) != null && sel instanceof TextSelection)
		{
			def = ((TextSelection) sel).getText ();
		}

		AddVariableDialog d = new AddVariableDialog(
			ed != null ? ed.getEditorSite ().getShell () : null,
			VresourceBundle.getString ("display_var_title"),
			def
		);

		d.open ();

		// Null when the dialog was cancelled or the name field was left empty, so nothing is sent.
		String varname = d.getVariableToAdd ();
		if (varname != null)
		{
			VariableIdentifier vId = null;
			TokenManager tm = new TokenManager (varname);
			try
			{
				VarName vn = new VarName (tm);
				vId = ObvivexDebugTarget.varNameToVariableIdentifier (vn);
			}
			catch (Exception e) {}

			boolean asHex = ObvivexEditorPlugin.getDefault ().getPreferenceStore ().getBoolean ("obvivex.variableview.showhex");
			CommandDisplay cmd = null;
			try
			{
				// Frame 0 is the top of the stack, whose program name scopes the variable lookup.
				cmd = new CommandDisplay (
					selectedThread.getName (),
					((ObvivexStackFrame) selectedThread.getStackFrames ()[0]).getProgramName (),
					vId,
					asHex,
					true
				);
			}
			catch (DebugException e) {}
			ObvivexDebugTarget target = (ObvivexDebugTarget) selectedThread.getDebugTarget ();
			target.handleResponseDisplay (target.putSyncCommand (cmd));
			// The runtime shows the added item among the children of its scope node.
			target.refreshVariables ();
			// The variables are reloaded first so the view redraws with the newly displayed item.
			target.refreshVariablesView ();
		}
	}


}
