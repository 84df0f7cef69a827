// Stand-in for the outside editor toolkit (com.veryant.commons.editor): creates a workspace file as an undoable operation.
package com.veryant.commons.editor.util.operations;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Creates a file with the given contents (read during execute; the caller closes the stream).
 * Undo deletes the file, redo creates it again with the same contents.
 */
public class CreateFileOperation extends ResourceOperation {

	private final IFile file;
	private InputStream contents;
	private byte[] bytes;

	public CreateFileOperation(IFile file, InputStream contents) {
		super("Create " + file.getName());
		this.file = file;
		this.contents = contents;
	}

	@Override
	void doExecute(IProgressMonitor monitor) throws CoreException, IOException {
		if (bytes == null) {
			bytes = readAll(contents);
			contents = null;
		}
		file.create(stream(bytes), true, monitor);
	}

	@Override
	public boolean canUndo() {
		return file.exists();
	}

	@Override
	void doUndo(IProgressMonitor monitor) throws CoreException {
		file.delete(true, true, monitor);
	}
}
