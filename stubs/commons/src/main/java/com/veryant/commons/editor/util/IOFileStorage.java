// Stand-in for the outside editor toolkit (com.veryant.commons.editor): a file outside the workspace as an IStorage.
package com.veryant.commons.editor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * A file of the local file system, outside the workspace. Two storages are equal when they name
 * the same file (absolute, normalised path). The storage is read-only unless it was created
 * writable and the file can be written; the editor can show but not save such storages.
 */
public class IOFileStorage implements IStorage {

	static final String BUNDLE_ID = "com.veryant.commons.editor";

	private final File file;
	private final boolean writable;

	/**
	 * @param file     the file
	 * @param writable whether the storage may report itself as writable (callers pass false)
	 */
	public IOFileStorage(File file, boolean writable) {
		this.file = file.toPath().toAbsolutePath().normalize().toFile();
		this.writable = writable;
	}

	public File getFile() {
		return file;
	}

	@Override
	public InputStream getContents() throws CoreException {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, BUNDLE_ID, "Cannot read " + file, e));
		}
	}

	@Override
	public IPath getFullPath() {
		return new Path(file.getPath());
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public boolean isReadOnly() {
		return !writable || !file.canWrite();
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.isInstance(this)) {
			return adapter.cast(this);
		}
		if (adapter == File.class) {
			return adapter.cast(file);
		}
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IOFileStorage && ((IOFileStorage) o).file.equals(file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

	@Override
	public String toString() {
		return file.getPath();
	}
}
