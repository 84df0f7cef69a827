// Stand-in for the outside editor toolkit (com.veryant.commons.editor): editor input for a source inside an archive.
package com.veryant.commons.editor.util;

import org.eclipse.debug.core.sourcelookup.containers.ZipEntryStorage;

/** Opens a source-lookup {@link ZipEntryStorage} (an entry of a zip or jar) in an editor, read-only. */
public class ZipEntryStorageEditorInput extends AbstractStorageInput {

	public ZipEntryStorageEditorInput(ZipEntryStorage storage) {
		super(storage);
	}

	@Override
	public boolean exists() {
		return true;
	}

	/** The last segment of the entry name. */
	@Override
	public String getName() {
		String entry = ((ZipEntryStorage) getStorage()).getZipEntry().getName();
		if (entry.endsWith("/")) {
			entry = entry.substring(0, entry.length() - 1);
		}
		return entry.substring(entry.lastIndexOf('/') + 1);
	}

	@Override
	public String getToolTipText() {
		ZipEntryStorage s = (ZipEntryStorage) getStorage();
		return s.getArchive().getName() + "!/" + s.getZipEntry().getName();
	}
}
