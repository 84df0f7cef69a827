// Stand-in for the outside editor toolkit (com.veryant.commons.editor): replaces a workspace file's contents as an undoable operation.
package com.veryant.commons.editor.util.operations;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Sets a file's contents (read during execute; the caller closes the stream), keeping a local
 * history entry when asked. Undo puts the previous contents back.
 */
public class ModifyFileOperation extends ResourceOperation {

	private final IFile file;
	private final boolean keepHistory;
	private InputStream contents;
	private byte[] newBytes;
	private byte[] oldBytes;

	public ModifyFileOperation(IFile file, InputStream contents, boolean keepHistory) {
		super("Modify " + file.getName());
		this.file = file;
		this.contents = contents;
		this.keepHistory = keepHistory;
	}

	@Override
	void doExecute(IProgressMonitor monitor) throws CoreException, IOException {
		if (newBytes == null) {
			newBytes = readAll(contents);
			contents = null;
		}
		oldBytes = contentsOf(file);
		file.setContents(stream(newBytes), true, keepHistory, monitor);
	}

	@Override
	public boolean canUndo() {
		return oldBytes != null && file.exists();
	}

	@Override
	void doUndo(IProgressMonitor monitor) throws CoreException {
		file.setContents(stream(oldBytes), true, keepHistory, monitor);
	}
}
