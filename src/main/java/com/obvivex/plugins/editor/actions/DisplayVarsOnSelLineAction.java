/*
 * Each run shows the value of one variable from the line under the caret in the active editor, and
 * repeated runs step through the line. For each editor it keeps a LinePosCouple holding the line
 * and the offset where the next search starts; moving to another line resets that offset to 0.
 * displayVarsOnSelLine scans forward from the offset and skips separators. It extracts a name,
 * sends a display command for the selected thread and shows the first successful reply in a
 * message box. It then leaves the offset just past that name, so the next run continues from
 * there.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.obvivex.plugins.editor.debug.ObvivexThread;
import com.obvivex.plugins.editor.debug.util.TokenManager;
import com.obvivex.plugins.editor.debug.util.VarName;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.veryant.commons.editor.util.SwtWorker;
import com.veryant.debugger.protocol.CommandDisplay;
import com.veryant.debugger.protocol.ResponseDisplay;
import com.veryant.debugger.protocol.VariableIdentifier;

import java.util.Hashtable;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class DisplayVarsOnSelLineAction extends ObvivexThreadAction implements IWorkbenchWindowActionDelegate  {

	/**
	 * Search cursor for one editor: the line searched last and the character offset on it where
	 * the next scan begins.
	 */
	private static class LinePosCouple {
		int lineNumber ;
		int lastPosForVarSearch ;
	}

	private IWorkbenchWindow window = null ;
	/**
	 * Maps each editor's hash code, boxed as an Integer, to its LinePosCouple; entries are added
	 * here but never removed.
	 */
	private Hashtable lastPosTable = new Hashtable ();
	
	/**
	 * Creates a new <code>DisplayVarsOnSelLineAction</code>.
	 */
	public DisplayVarsOnSelLineAction() {
		super("displayVarsOnSelLineAction.", 1);  //$NON-NLS-1$
	}

	public void selectionChanged(IAction action, ISelection sel) {}

	public void run() {
        ObvivexThread selTh = ObvivexDebugTarget.getSelectedThread();
        // Without a selected debug thread no command can be sent, so the user gets an error box
        // instead.
        if (null == selTh) {
            outputResult(VresourceBundle.getString("select_thread_msg"),true);
            return;
        }

		// init supplies the window when the action is used as a workbench window delegate;
		// otherwise the active window is used.
		IWorkbenchWindow wnd = this.window!=null ? this.window : PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IEditorPart activeEditor = wnd.getActivePage().getActiveEditor();

		if (activeEditor instanceof ObvivexEditor) {
			ObvivexEditor isEd = (ObvivexEditor)activeEditor;
			IDocument doc = isEd.getViewer().getDocument();
			// Only the caret offset is used, not the selection range, so the line containing the
			// caret is the one searched.
			final int caretPosition = isEd.getViewer().getTextWidget().getCaretOffset();
			IRegion region;
			String selectedLine = null ;
			int selLineNumber = -1;
			try {
				selLineNumber = doc.getLineOfOffset(caretPosition);
				region = doc.getLineInformation(selLineNumber);
				selectedLine = doc.get(region.getOffset(),region.getLength());
			} catch (BadLocationException e) {}

			// selectedLine stays null if the caret offset is outside the document, and then
			// nothing is shown.
			if (null != selectedLine) {
				LinePosCouple lpc = (LinePosCouple)this.lastPosTable.get(new Integer(isEd.hashCode()));
				if (null != lpc) {
					// On the same line the stored offset is kept, so the search resumes after the
					// variable shown last; for example, a name of length 4 found at offset 7 makes
					// the next run start at 11.
					if (lpc.lineNumber!=selLineNumber) {
						// if earlier memorized line and new selected line differ, then reset
						lpc.lineNumber         = selLineNumber;
						lpc.lastPosForVarSearch = 0;
					}
				}
				else {
					lpc = new LinePosCouple();
					lpc.lineNumber         = selLineNumber;
					lpc.lastPosForVarSearch = 0;
					this.lastPosTable.put(new Integer(isEd.hashCode()),lpc);
				}

				displayVarsOnSelLine(selectedLine,lpc);
			}
		}
	}

	private void displayVarsOnSelLine(String selectedLine, LinePosCouple lpc)  {

		// Records whether the scan already covered column 0, so that a second wrap proves the
		// whole line has been tried without a match.
		boolean initialPosIsZero = (0==lpc.lastPosForVarSearch);

		// Each iteration tries one start offset, and the offset lives in lpc, so it carries over
		// to the next run.
		for (;;lpc.lastPosForVarSearch++) {

			// at the end of the line, restart from the beginning
			if (lpc.lastPosForVarSearch>=selectedLine.length()) {
				lpc.lastPosForVarSearch = 0;
				// When the search began mid-line, the wrap to 0 lets earlier variables on the line
				// be found; a failing full pass from 0 then stops at the next wrap.
				if (initialPosIsZero) {
					outputResult(VresourceBundle.getString("no_var_found_msg") ,true);
					return;
				}
				initialPosIsZero = true;
			}

			// skip separator symbols
			if ((" =():\".,").indexOf(selectedLine.charAt(lpc.lastPosForVarSearch))>-1)
				continue ;

			// findVariableName extracts the name at this offset; a null result ends the search
			// silently, with no message.
			String word = PluginUtilities.findVariableName(selectedLine,lpc.lastPosForVarSearch,false);
			if (word==null)
				return;
			
			word = word.trim();
			// Words with no letter or digit, such as a lone hyphen, are never sent to the
			// debugger.
			if (checkWord(word)) {
				// The offset moves past the word before the command is sent, so whether or not the
				// display succeeds, the next attempt begins after it.
				lpc.lastPosForVarSearch+=word.length();
				ResponseDisplay resp = displayVar(word);
				// No reply or a non-zero return code counts as no match, and the loop goes on to
				// the next offset.
				if (null != resp && resp.getReturnCode()==0) {
					String msg = resp.getVariableIdentifier().getFullName() + " = " + resp.getStringValue();
					outputResult(msg,false);
					return;
				}
			}
		}
	}

	/**
	 * Accepts a word only if it contains at least one letter or digit; an empty word is rejected
	 * at once.
	 */
	private static boolean checkWord(String word) {
		int len = word.length();
		if (0 == len)
			return false;

		for (int i=0; i<len; ++i) {
			char c = word.charAt(i);
			if (Character.isLetter(c) || Character.isDigit(c))
				return true;
		}

		return false;
	}

	private void outputResult(final String message, final boolean error) {
		new SwtWorker(false) {
			public void launch() {
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				// Error messages get the error icon; results are shown in a plain box with an OK
				// button.
				MessageBox mb = new MessageBox(shell,SWT.OK|(error ? SWT.ICON_ERROR : 0));
				mb.setMessage(message);
				mb.open();	
			}
		}.start(); 
	}

	private ResponseDisplay displayVar(String word) {
		if (null==word || word.length()<=0)
			return null;

		VariableIdentifier vId = null ;
		TokenManager tm = new TokenManager(word);
		
		try {
			VarName vn = new VarName(tm);
			vId = ObvivexDebugTarget.varNameToVariableIdentifier(vn);
			ObvivexThread th = ObvivexDebugTarget.getSelectedThread();
			// Always requests non-hex output and sends through the default debug target, not the
			// thread's own target; any exception along the way gives null.
			return  (ResponseDisplay)ObvivexDebugTarget.getDefault().putSyncCommand(new CommandDisplay(th.getName(), th.getProgName(), vId, false, false));
							
		} 
		catch (Exception e) {}

		return null ;
	}

	public void runWithEvent(IAction action, Event event) {
		run();
	}

	public void init(IWorkbenchWindow window) {
		// Stored for run, which falls back to the active workbench window while this is null.
		this.window = window;
	}
}
