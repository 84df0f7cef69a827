// Stand-in for the outside editor toolkit (com.veryant.commons.editor): links a workspace file to an outside location as an undoable operation.
package com.veryant.commons.editor.util.operations;

import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.ide.IDE;

/**
 * Creates {@code file} as a link to {@code location} (replacing an existing link) and makes
 * {@code editorId} its default editor when one is given. Undo removes the link; the target stays.
 */
public class CreateLinkFileOperation extends ResourceOperation {

	private final IFile file;
	private final URI location;
	private final String editorId;

	public CreateLinkFileOperation(IFile file, URI location, String editorId) {
		super("Link " + file.getName());
		this.file = file;
		this.location = location;
		this.editorId = editorId;
	}

	@Override
	void doExecute(IProgressMonitor monitor) throws CoreException {
		file.createLink(location, IResource.REPLACE | IResource.ALLOW_MISSING_LOCAL, monitor);
		if (editorId != null) {
			IDE.setDefaultEditor(file, editorId);
		}
	}

	@Override
	public boolean canUndo() {
		return file.exists() && file.isLinked();
	}

	@Override
	void doUndo(IProgressMonitor monitor) throws CoreException {
		file.delete(true, false, monitor);
	}
}
