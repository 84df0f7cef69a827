/*
 * Debugger action that asks for a variable name and shows its value for the thread in the
 * inherited selectedThread. The name dialog is prefilled with the text selected in the active
 * Obvivex editor, and the name is parsed into a VariableIdentifier. A display command for the
 * program of the thread's top stack frame is then sent synchronously to that thread's debug
 * target, whose handler processes the reply.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.obvivex.plugins.editor.debug.ObvivexStackFrame;
import com.obvivex.plugins.editor.debug.util.TokenManager;
import com.obvivex.plugins.editor.debug.util.VarName;
import com.obvivex.plugins.editor.dialogs.DisplayVariableDialog;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.veryant.debugger.protocol.CommandDisplay;
import com.veryant.debugger.protocol.VariableIdentifier;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;

/**
 * Action used to display a user called variable.
 */
public class DisplayVariableAction extends ObvivexThreadAction {
    /**
     * Constructor for DisplayVariableAction.
     */
    public DisplayVariableAction() {
        super("displayAction.", 1);
    }
    

    public void run() {
        ISelection sel = null;
        String def=null;
        // With no active Obvivex editor the dialog opens with no prefill and a null parent shell.
        ObvivexEditor ed = PluginUtilities.getActiveObvivexEditor();
        if (ed != null) {
            sel = ed.getSelectionProvider().getSelection();
            if (sel != null && sel instanceof TextSelection) {
                def = ((TextSelection) sel).getText(); 
            } 
        }

        DisplayVariableDialog d = new DisplayVariableDialog(
                ed != null ? ed.getEditorSite().getShell() : null, 
                VresourceBundle.getString("display_var_title"),
                def);
        d.open();
        String varname = d.getVariableToAdd();
        
        // A null name from the dialog ends the action without contacting the debug target.
        if (varname != null) {
            VariableIdentifier vId = null;
            TokenManager tm = new TokenManager(varname);
            // A parse failure is swallowed, leaving vId null.
            try {
                VarName vn = new VarName(tm); 
                vId = ObvivexDebugTarget.varNameToVariableIdentifier(vn);
            } catch (Exception e) {
            }
            
            // The hex flag is read from the plugin preference store each time the action runs.
            boolean asHex = ObvivexEditorPlugin.getDefault().getPreferenceStore().getBoolean("obvivex.variableview.showhex");

            CommandDisplay cmd = null;
            try {
                // Frame 0 is the top of the thread's stack; if reading it throws DebugException,
                // cmd stays null.
                cmd = new CommandDisplay(selectedThread.getName(), ((ObvivexStackFrame)selectedThread.getStackFrames()[0]).getProgramName(),
                                         vId, asHex, false);
            } catch (DebugException e) {
            }            
            
            ObvivexDebugTarget target = (ObvivexDebugTarget) selectedThread.getDebugTarget();
            target.handleResponseDisplay(target.putSyncCommand(cmd));            
        }
    }
}
