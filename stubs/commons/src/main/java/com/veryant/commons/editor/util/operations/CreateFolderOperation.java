// Stand-in for the outside editor toolkit (com.veryant.commons.editor): creates a workspace folder as an undoable operation.
package com.veryant.commons.editor.util.operations;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Creates a folder, and any missing parent folders. Undo deletes the outermost folder it created,
 * as long as that is still empty.
 */
public class CreateFolderOperation extends ResourceOperation {

	private final IFolder folder;
	private IFolder created;

	public CreateFolderOperation(IFolder folder) {
		super("Create " + folder.getName());
		this.folder = folder;
	}

	@Override
	void doExecute(IProgressMonitor monitor) throws CoreException {
		created = null;
		create(folder, monitor);
	}

	private void create(IFolder f, IProgressMonitor monitor) throws CoreException {
		if (f.exists()) {
			return;
		}
		IContainer parent = f.getParent();
		if (parent instanceof IFolder && !parent.exists()) {
			create((IFolder) parent, monitor);
		}
		f.create(true, true, monitor);
		if (created == null) {
			created = f;
		}
	}

	@Override
	public boolean canUndo() {
		try {
			return created != null && created.exists() && isEmpty(created);
		} catch (CoreException e) {
			return false;
		}
	}

	private static boolean isEmpty(IContainer c) throws CoreException {
		for (var m : c.members()) {
			if (!(m instanceof IContainer) || !isEmpty((IContainer) m)) {
				return false;
			}
		}
		return true;
	}

	@Override
	void doUndo(IProgressMonitor monitor) throws CoreException {
		created.delete(true, false, monitor);
	}
}
