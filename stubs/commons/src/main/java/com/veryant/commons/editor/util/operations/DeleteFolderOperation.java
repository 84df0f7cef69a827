// Stand-in for the outside editor toolkit (com.veryant.commons.editor): deletes a workspace folder as an operation.
package com.veryant.commons.editor.util.operations;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Deletes a folder with its contents (kept in local history). Not undoable; a linked folder is
 * only unlinked, its target stays.
 */
public class DeleteFolderOperation extends ResourceOperation {

	private final IFolder folder;

	public DeleteFolderOperation(IFolder folder) {
		super("Delete " + folder.getName());
		this.folder = folder;
	}

	@Override
	void doExecute(IProgressMonitor monitor) throws CoreException {
		folder.delete(true, true, monitor);
	}

	@Override
	public boolean canUndo() {
		return false;
	}

	@Override
	public boolean canRedo() {
		return false;
	}
}
