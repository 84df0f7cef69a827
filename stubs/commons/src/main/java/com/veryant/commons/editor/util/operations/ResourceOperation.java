// Stand-in for the outside editor toolkit (com.veryant.commons.editor): common part of the workspace-change operations.
package com.veryant.commons.editor.util.operations;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

/**
 * An undoable workspace change. Subclasses implement the three steps with resource API calls;
 * a {@link CoreException} (or an I/O failure while reading contents) is reported as an
 * {@link ExecutionException} whose cause is the original exception. The operation joins the
 * workspace undo context when the workbench runs, so Edit &gt; Undo in resource views reverts it.
 */
abstract class ResourceOperation extends AbstractOperation {

	static final String BUNDLE_ID = "com.veryant.commons.editor";

	/** The workspace step; runs for execute and redo. */
	interface Step {
		void run(IProgressMonitor monitor) throws CoreException, IOException;
	}

	ResourceOperation(String label) {
		super(label);
		if (PlatformUI.isWorkbenchRunning()) {
			addContext(WorkspaceUndoUtil.getWorkspaceUndoContext());
		}
	}

	abstract void doExecute(IProgressMonitor monitor) throws CoreException, IOException;

	void doUndo(IProgressMonitor monitor) throws CoreException, IOException {
		throw new UnsupportedOperationException();
	}

	void doRedo(IProgressMonitor monitor) throws CoreException, IOException {
		doExecute(monitor);
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return run(this::doExecute, monitor);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return run(this::doUndo, monitor);
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return run(this::doRedo, monitor);
	}

	private IStatus run(Step step, IProgressMonitor monitor) throws ExecutionException {
		try {
			step.run(monitor == null ? new NullProgressMonitor() : monitor);
			return Status.OK_STATUS;
		} catch (CoreException e) {
			throw new ExecutionException(e.getMessage(), e);
		} catch (IOException e) {
			throw new ExecutionException(e.getMessage(),
					new CoreException(new Status(IStatus.ERROR, BUNDLE_ID, e.getMessage(), e)));
		}
	}

	/** Reads the whole stream; it is not closed, the caller owns it. */
	static byte[] readAll(InputStream in) throws IOException {
		return in == null ? new byte[0] : in.readAllBytes();
	}

	/** The current contents of a file. */
	static byte[] contentsOf(IFile file) throws CoreException, IOException {
		try (InputStream in = file.getContents(true)) {
			return in.readAllBytes();
		}
	}

	static InputStream stream(byte[] bytes) {
		return new ByteArrayInputStream(bytes);
	}
}
