// Stand-in for the outside editor toolkit (com.veryant.commons.editor): deletes a workspace file as an undoable operation.
package com.veryant.commons.editor.util.operations;

import java.io.IOException;
import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Deletes a file, keeping a local history entry when asked. Undo recreates it: a linked file as
 * the same link, any other file with the contents it had.
 */
public class DeleteFileOperation extends ResourceOperation {

	private final IFile file;
	private final boolean keepHistory;
	private byte[] oldBytes;
	private URI linkLocation;

	public DeleteFileOperation(IFile file, boolean keepHistory) {
		super("Delete " + file.getName());
		this.file = file;
		this.keepHistory = keepHistory;
	}

	@Override
	void doExecute(IProgressMonitor monitor) throws CoreException, IOException {
		oldBytes = null;
		linkLocation = null;
		if (file.isLinked()) {
			linkLocation = file.getLocationURI();
		} else if (file.exists()) {
			oldBytes = contentsOf(file);
		}
		file.delete(true, keepHistory, monitor);
	}

	@Override
	public boolean canUndo() {
		return (oldBytes != null || linkLocation != null) && !file.exists();
	}

	@Override
	void doUndo(IProgressMonitor monitor) throws CoreException {
		if (linkLocation != null) {
			file.createLink(linkLocation, IResource.ALLOW_MISSING_LOCAL, monitor);
		} else {
			file.create(stream(oldBytes), true, monitor);
		}
	}
}
