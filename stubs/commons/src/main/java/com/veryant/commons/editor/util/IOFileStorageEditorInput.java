// Stand-in for the outside editor toolkit (com.veryant.commons.editor): editor input for a file outside the workspace.
package com.veryant.commons.editor.util;

/** Opens an {@link IOFileStorage} in an editor. */
public class IOFileStorageEditorInput extends AbstractStorageInput {

	public IOFileStorageEditorInput(IOFileStorage storage) {
		super(storage);
	}

	@Override
	public boolean exists() {
		return ((IOFileStorage) getStorage()).getFile().exists();
	}

	@Override
	public String getName() {
		return getStorage().getName();
	}
}
