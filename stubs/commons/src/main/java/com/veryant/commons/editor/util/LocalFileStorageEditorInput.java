// Stand-in for the outside editor toolkit (com.veryant.commons.editor): editor input for a debug source-lookup local file.
package com.veryant.commons.editor.util;

import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;

/** Opens a source-lookup {@link LocalFileStorage} (a file of the local file system) in an editor. */
public class LocalFileStorageEditorInput extends AbstractStorageInput {

	public LocalFileStorageEditorInput(LocalFileStorage storage) {
		super(storage);
	}

	@Override
	public boolean exists() {
		return ((LocalFileStorage) getStorage()).getFile().exists();
	}

	@Override
	public String getName() {
		return ((LocalFileStorage) getStorage()).getFile().getName();
	}
}
