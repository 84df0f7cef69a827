/*
 * Shows the current value of the variable held in the selection, read from the debugger for the
 * thread that is selected in the debug target. A caller stores the variable with setSelection
 * before run is called. run then parses the variable's name into a variable identifier and builds
 * a display command for the selected thread and its first stack frame, using the hex-display
 * preference. It sends the command synchronously and gives the reply to the thread's debug target
 * to display.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.obvivex.plugins.editor.debug.ObvivexStackFrame;
import com.obvivex.plugins.editor.debug.ObvivexThread;
import com.obvivex.plugins.editor.debug.util.TokenManager;
import com.obvivex.plugins.editor.debug.util.VarName;
import com.veryant.commons.editor.util.VarDecl;
import com.veryant.debugger.protocol.CommandDisplay;
import com.veryant.debugger.protocol.VariableIdentifier;

import org.eclipse.debug.core.DebugException;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * 'InterfaceDebug':Display
 * This action is used in the ObvivexEditor. It displays the value of the
 * selected variable in the selected debug thread.
 */
public class DisplayVariableEditorAction extends TextEditorAction {
	
	private ObvivexEditor editor = null;
	private VarDecl selection = null ;
	
	/** ID of the action. */
    public static final String ID = "com.obvivex.plugins.editor.actions.DisplayVariableEditorAction"; //$NON-NLS-1$

	
	public DisplayVariableEditorAction( ObvivexEditor editor ) {
        super(VresourceBundle.getBundle(), "displayEditorAction.", editor); //$NON-NLS-1$
        this.editor = editor;
        // A tab followed by F4 is added to the label and tooltip, which are read from the bundle
        // under the displayEditorAction. prefix; JFace shows text after a tab as the accelerator
        // column.
        setText(getText()+"\tF4" );
        setToolTipText(getToolTipText()+"\tF4" );
	}

    public void run() {
        // Nothing happens until setSelection has supplied a variable.
        if (editor!=null && this.selection!=null){
            String varname = this.selection.getName();
            if (varname!=null){

                VariableIdentifier vId =  null ;
                TokenManager tm = new TokenManager (varname);
        
                try {
                    // The name is tokenized, parsed into a VarName and converted to the identifier
                    // carried by the command; any exception here leaves vId null.
                    VarName vn = new VarName(tm);
                    vId = ObvivexDebugTarget.varNameToVariableIdentifier(vn);
                } catch (Exception e) {}

				// The preference that switches the variable view to hexadecimal also decides the
				// format used here.
				boolean asHex = ObvivexEditorPlugin.getDefault().getPreferenceStore().getBoolean("obvivex.variableview.showhex");
                        
				CommandDisplay cmd = null;

				ObvivexThread selectedThread = ObvivexDebugTarget.getSelectedThread();
                if (selectedThread!=null) {
					try { 
						// The first entry of getStackFrames supplies the program name that scopes
						// the variable lookup.
						cmd = new CommandDisplay(selectedThread.getName(),
												 ((ObvivexStackFrame)selectedThread.getStackFrames()[0]).getProgramName(), vId, asHex, false );
					}
					catch (DebugException de) {}

					ObvivexDebugTarget target   = (ObvivexDebugTarget)selectedThread.getDebugTarget();
					// The command is sent through the thread's own debug target, and the
					// synchronous reply goes straight to handleResponseDisplay; no command is sent
					// when no thread is selected.
					target.handleResponseDisplay(target.putSyncCommand(cmd));
				}
            }
        }
    }

	public VarDecl getSelection() {
		return this.selection;
	}

	public void setSelection(VarDecl selection) {
		this.selection = selection;
	}
}
