/*
 * Compiles one file under a progress dialog, then can report the result. compile stops redraw in
 * any open ObvivexEditor for the file and runs compile0 inside a cancelable progress dialog. It
 * collects the success flag and restores redraw even when the dialog throws. compile0 reads the
 * project's file-option setting and current setting mode and hands the single file to
 * ObvivexBuilder.build. Subclasses decide which file to compile and when, in run.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.builder.ObvivexBuilder;
import com.obvivex.plugins.editor.util.InternalErrorException;
import com.obvivex.plugins.editor.util.PluginUtilities;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.ResourceAction;

public abstract class CompileAction extends ResourceAction {
	public CompileAction() {
		super(VresourceBundle.getBundle(), "compileAction.",
				IAction.AS_PUSH_BUTTON);
	}

	protected void compile(final IFile file, final Shell shell)
			throws CoreException {
		final ProgressMonitorDialog d = new ProgressMonitorDialog(shell);
		// A one-element array lets the anonymous runnable write its result back; it stays true
		// unless compile0 fails or returns false.
		final boolean[] results = new boolean[] { true };
		final ObvivexEditor editor = PluginUtilities
				.findObvivexEditorForInput(file);
		if (editor != null) {
			// Redraw is off while the build runs so the open editor is not repainted on each
			// change; both the later call and the finally block turn it back on.
			editor.getViewer().SetRedraw(false);
		}
		try {
			try {
				// fork true runs the build off the UI thread and cancelable true lets the user
				// cancel through the monitor.
				d.run(true, true, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor)
							throws InvocationTargetException,
							InterruptedException {
						try {
							results[0] = compile0(file, shell, monitor);
						} catch (Exception e) {
							PluginUtilities.log(e.getMessage());
							results[0] = false;
						}
					}
				});
			} catch (InvocationTargetException e) {
				throw new InternalErrorException(e);
			} catch (InterruptedException e) {
				throw new InternalErrorException(e);
			}
			if (editor != null) {
				editor.getViewer().SetRedraw(true);
			}
			final IPreferenceStore store = ObvivexEditorPlugin.getDefault()
					.getPreferenceStore();
			// The message is shown only while this preference is set, and the dialog's "don't
			// show" toggle is tied to the same key.
			boolean showMsg = store.getBoolean("obvivex.promptcompresult");
			if (showMsg) {
				if (results[0]) {
					MessageDialogWithToggle.openInformation(shell,
							"Compilation of '" + file.getFullPath() + "'", VresourceBundle
									.getString("compiled_correctly_msg"),
							VresourceBundle
									.getString("dont_show_msg"),
							false, store, "obvivex.promptcompresult");
				} else {
					MessageDialogWithToggle.openWarning(shell,
							"Compilation of '" + file.getFullPath() + "'", VresourceBundle
									.getString("cannot_compiled_msg"),
							VresourceBundle
									.getString("dont_show_msg"),
							false, store, "obvivex.promptcompresult");
				}
			}
		} finally {
			if (editor != null) {
				editor.getViewer().SetRedraw(true);
			}
		}
	}

	private boolean compile0(IFile file, Shell shell, IProgressMonitor monitor)
			throws CoreException {
		String s = PluginUtilities.getPersistentProperty(file.getProject(),
				"Default", "obvivex.checkfileopt");
		// File options count as enabled when the property is present and is not the stored false
		// marker.
		boolean useFileOpt = (s != null && !s
				.equals("___obvivex.option.false"));
		String projectCurrMode = PluginUtilities
				.getCurrentSettingMode(file.getProject());
		return ObvivexBuilder
				.build(new IFile[] { file }, file.getProject(), projectCurrMode,
						null, monitor, 1, useFileOpt);
	}

	public abstract void run();

	public void run(IAction action) {
		run();
	}

	/**
	 * Empty on purpose of the code: selection changes alter neither the target file nor enablement
	 * here.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}
}
