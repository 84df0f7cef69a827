/*
 * Moves execution of the selected debug thread to the line selected in the editor. run asks the
 * default debug target for the program's list of source files. It finds the file index by matching
 * the editor input's name against the last path segment of each entry. It then sends an
 * asynchronous jump command with the 1-based line number. The editor comes from the constructor or
 * from setActiveEditor when the class is used as an editor delegate.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.veryant.debugger.protocol.CommandJump;
import com.veryant.debugger.protocol.ResponseGetInfo;

import java.io.File;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

public class JumpToSelectedLineAction extends ObvivexThreadAction implements IEditorActionDelegate  {

	/** ID of the action. */
	public static final String ID = "com.obvivex.plugins.editor.actions.JumpToSelectedLineAction";

	/**
	 * Creates a new <code>JumpToSelectedLineAction</code> for the given editor.
	 * @param editor The editor whose selected line is the jump target.
	 */
	public JumpToSelectedLineAction(ObvivexEditor editor) {
		super("jumpToSelLineAction.", 1);  //$NON-NLS-1$
		this.editor = editor;
	}

	/**
	 * Creates a new <code>JumpToSelectedLineAction</code>.
	 */
	public JumpToSelectedLineAction() {
		super("jumpToSelLineAction.", 1);  //$NON-NLS-1$
	}

	/**
	 * Run the action.
	 */
	public void run() {
        if (ObvivexDebugTarget.getDefault()==null || editor==null)
            return ;
		try {
			ObvivexDebugTarget target = ObvivexDebugTarget.getDefault();

			String fileName = editor.getEditorInput().getName();
        
			// Stays 0 when no listed file matches, so the jump then targets the first file in the
			// list.
			int fileIndex  = 0 ;

			String progName = target.getName();
            
			ResponseGetInfo rgetinfo = target.getInfo(selectedThread.getName(),progName);
			List filenames = rgetinfo.getFileNames();
			int i = 0;
			for (ListIterator lit=filenames.listIterator(); lit.hasNext();) {
				String fn = (String)lit.next();
				// Only the file name is compared; for example, with '/' as the separator,
				// a/b/main.src becomes main.src.
				int idx = fn.lastIndexOf(File.separatorChar);
				if (idx>=0)
					fn=fn.substring(idx+1);
                
				if (fn.equals(fileName)) {
					fileIndex = i;
					break ;
				}
				i++ ;
			}
        
			final ITextSelection tsel = (ITextSelection)editor.getViewer().getSelection();
			// getStartLine is 0-based, so 1 is added to give a 1-based line number; the line is
			// taken from where the selection starts.
			CommandJump cmd = new CommandJump(selectedThread.getName(), progName, tsel.getStartLine()+1, fileIndex);
			// Sent asynchronously; run does not wait for any reply.
			target.putAsyncCommand(cmd);
		}
		catch (DebugException de) {}
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// Throws ClassCastException if the active editor is not a ObvivexEditor.
		this.editor = (ObvivexEditor)targetEditor;
	}

	/**
	 * Target editor; run returns at once while this is null.
	 */
	private ObvivexEditor editor ;
}
