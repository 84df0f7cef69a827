/*
 * Runs the selected thread to the line chosen in an Obvivex editor. The target's file list for the
 * thread and program gives the index of the editor's file, and a step-to command carrying that
 * index and the 1-based line is queued on the target.
 */
package com.obvivex.plugins.editor.debug;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.veryant.debugger.protocol.CommandStepTo;
import com.veryant.debugger.protocol.ResponseGetInfo;

import java.io.File;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.ISuspendResume;
import org.eclipse.debug.ui.actions.IRunToLineTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Run-to-line for Obvivex editors; it sends a step-to command for the thread selected in the debug
 * target.
 */
public class ObvivexRunToLineAdapter implements IRunToLineTarget {

	@Override
	public boolean canRunToLine(IWorkbenchPart part, ISelection selection,
			ISuspendResume target) {
		// Only suspended elements of this debug model qualify; the selection is not checked here.
		if ((target instanceof ObvivexDebugElement) && (target.isSuspended())) return true;
		return false;
	}

	@Override
	public void runToLine(IWorkbenchPart part, ISelection selection,
			ISuspendResume sr) throws CoreException {

		if (selection instanceof ITextSelection) {
			ObvivexDebugElement elem = (ObvivexDebugElement)sr;
			// The thread comes from the target's selected thread, not from sr; nothing is sent if
			// none is selected or it is not suspended.
			ObvivexThread selThread = ObvivexDebugTarget.getSelectedThread();
			if ((selThread != null) && selThread.isSuspended()) {
				ObvivexDebugTarget target = (ObvivexDebugTarget)elem.getDebugTarget();
				ObvivexEditor editor = (ObvivexEditor) part;
				String fileName = editor.getEditorInput().getName();
				// Stays 0 when no file name matches, so the command then names the first file in
				// the list.
				int fileIndex = 0;

				String progName = target.getName();
				ResponseGetInfo rgetinfo = target.getInfo(selThread.getName(), progName);
				List filenames = rgetinfo.getFileNames();
				int i = 0;
				for (ListIterator lit = filenames.listIterator(); lit.hasNext();) {
					String fn = (String)lit.next();
					// Only the part after the last separator is compared, so "dir/prog.cbl"
					// matches an editor input named "prog.cbl".
					int idx = fn.lastIndexOf(File.separatorChar);
					if (idx >= 0) fn = fn.substring(idx+1);
					// The first match wins, and i is its position in the returned list.
					if (fn.equals(fileName)) {
						fileIndex = i;
						break;
					}
					i++;
				}
				ITextSelection tsel = (ITextSelection)selection;
				// the debugger expects 1-based line numbers
				CommandStepTo cmd = new CommandStepTo(selThread.getName(),
										progName,
										fileIndex,
										tsel.getStartLine() + 1);

				// The command is queued without waiting for the thread to reach the line.
				target.putAsyncCommand(cmd);
			}
		}
	}

}
