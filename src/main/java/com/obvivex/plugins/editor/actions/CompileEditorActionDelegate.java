/*
 * Compiles the file open in the active ObvivexEditor. setActiveEditor keeps that editor, or null
 * for any other editor. run validates it through check, asks for confirmation when it has unsaved
 * changes, saves it and then calls the inherited compile with the file behind the editor.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

public class CompileEditorActionDelegate extends CompileAction implements IEditorActionDelegate {
	private ObvivexEditor editor;

	public void run() {
		ObvivexEditor editor = check();
		if (editor != null) {
			// An unmodified editor goes straight on; a modified one needs OK in the box before it
			// is saved and compiled, and Cancel stops here.
			boolean ok = !editor.isDirty();
			if (!ok) {
				MessageBox mb = new MessageBox(editor.getEditorSite().getShell(), SWT.OK | SWT.CANCEL);
				mb.setMessage(editor.getEditorInput().getName()
						+ ' ' + VresourceBundle.getString("has_been_mod_msg"));
				ok = mb.open() == SWT.OK;
			}
			if (ok) {
				try {
					// The save comes before compile so the build reads the editor's current text
					// from the file.
					editor.doSave(null);
					IFile file = editor.getFileEditorInput().getFile();
					compile(file, editor.getEditorSite().getShell());
				} catch (CoreException e) {
				}
			}
		}
	}

	/**
	 * Checks run in order: an editor, then a project, then a text file as input, then a file
	 * inside a source folder. The first failure shows an error box and returns null.
	 */
	ObvivexEditor check() {
		if (editor == null) {
			return null;
		}
		if (editor.getProject() == null) {
			error(editor.getEditorSite().getShell(), VresourceBundle.getString("missing_project_msg"));
			return null;
		}
		if (editor.getFileEditorInput() == null
				|| !PluginUtilities.isTextFile(editor.getFileEditorInput()
						.getFile())) {
			error(editor.getEditorSite().getShell(), VresourceBundle.getString("invalid_sourcefile_msg"));
			return null;
		}
		if (!PluginUtilities.isInSourceFolder(editor.getFileEditorInput()
				.getFile())) {
			error(editor.getEditorSite().getShell(),VresourceBundle.getString("file_not_in_src_fld_ext_msg"));
			return null;
		}
		return editor;
	}

	private void error(Shell shell, String msg) {
		MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
		mb.setMessage(msg);
		mb.open();
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		if (targetEditor instanceof ObvivexEditor) {
			this.editor = (ObvivexEditor) targetEditor;
		} else {
			this.editor = null;
		}
	}
}
