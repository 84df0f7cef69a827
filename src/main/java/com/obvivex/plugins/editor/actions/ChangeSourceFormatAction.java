/*
 * Base for actions that switch a ObvivexEditor's source format. setActiveEditor moves this
 * action's format listener from the old editor to the new one and sets the check mark from that
 * editor's format. sourceFormatChanged keeps the mark in step with later changes. run applies the
 * subclass's format through setSourceFormat. The action proxy is only known after selectionChanged
 * has stored it, so until then the check mark is not touched.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.SourceFormatEvent;
import com.obvivex.plugins.editor.SourceFormatListener;
import com.obvivex.plugins.editor.ObvivexEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Base for actions that switch a ObvivexEditor's source format. Each subclass supplies a format
 * code, and the check mark follows the editor's format.
 */
public abstract class ChangeSourceFormatAction extends Action implements
		IEditorActionDelegate, SourceFormatListener {

	public ChangeSourceFormatAction() {
		super();
	}

	protected IEditorPart editor;
	protected IAction action;

	public void sourceFormatChanged(SourceFormatEvent e) {
		if (action != null) {
			action.setChecked(e.getEditor().getSourceFormat() == getSourceFormat());
		}
	}

	protected abstract int getSourceFormat();

	public ChangeSourceFormatAction(String text, String toolTipText,
			ImageDescriptor image) {
		super();
		setText(text);
		setToolTipText(toolTipText);
		setImageDescriptor(image);
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// Detaching from the previous editor keeps format events from an inactive editor from
		// moving this action's check mark.
		if (editor instanceof ObvivexEditor) {
			((ObvivexEditor) editor).removeSourceFormatListener(this);
		}
		this.editor = targetEditor;
		if (editor instanceof ObvivexEditor) {
			((ObvivexEditor) editor).addSourceFormatListener(this);
			if (action != null) {
				action.setChecked(((ObvivexEditor) editor).getSourceFormat() == getSourceFormat());
			}
		}
	}

	public void run(IAction action) {
		run();
	}

	public void run() {
		if (editor instanceof ObvivexEditor) {
			ObvivexEditor isEd = (ObvivexEditor) editor;
			// Unhooked while the subclass changes the format, so that change does not come back to
			// this action through sourceFormatChanged; it is hooked again right after.
			isEd.removeSourceFormatListener(this);
			setSourceFormat(isEd);
			isEd.addSourceFormatListener(this);
		}
	}

	protected abstract void setSourceFormat(ObvivexEditor isEd);

	public void selectionChanged(IAction action, ISelection selection) {
		// Keeps the proxy action that sourceFormatChanged and setActiveEditor use to set the check
		// mark.
		this.action = action;
	}
}
