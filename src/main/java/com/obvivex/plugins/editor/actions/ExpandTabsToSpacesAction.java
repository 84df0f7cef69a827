package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexProjectionViewer;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

public class ExpandTabsToSpacesAction extends TextEditorAction  {

	/** Revision string. */
	public static final String rcsid = "$Id: ToggleFoldingAction.java,v 1.3 2008/02/08 16:24:51 jdoe Exp $"; //$NON-NLS-1$

	public static final String ID = "com.obvivex.plugins.editor.actions.ExpandTabsToSpacesAction";

	/**
	 * Creates a new action that expands tabs to spaces and configures
	 * its visual representation based on the given resource bundle.
	 *
	 * @param bundle the resource bundle
	 * @param prefix the resource key prefix
	 * @param editor the text editor
	 */
	public ExpandTabsToSpacesAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
		super(bundle, prefix, editor, IAction.AS_PUSH_BUTTON);
	}

	/*
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run() {
		ObvivexEditor editor = (ObvivexEditor)getTextEditor();
		final ObvivexProjectionViewer viewer = editor.getViewer();

		// Works on the whole document text, folded lines included, not the selection.
		String text = viewer.getDocument().get();
		final int len = text.length();
		final int tabWidth = editor.getTabWidth();
		StringBuffer buf = new StringBuffer (len);
		boolean foundTab = false;

		for (int i=0; i<text.length(); ++i) {
			final char c = text.charAt(i);
			if ('\t'==c) {
				foundTab = true;
				// Each tab becomes exactly tabWidth spaces regardless of column, e.g. with width 4
				// "ab\tc" becomes "ab    c", not aligned to the next tab stop.
				for (int j=0; j<tabWidth; ++j)
					buf.append(' ');
			}
			else buf.append(c);
		}

		// The text is replaced only when a tab was found, so a file without tabs is left
		// unchanged.
		if (foundTab)
			viewer.getDocument().set(buf.toString());
	}
}
