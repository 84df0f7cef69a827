// Stand-in for the outside editor toolkit (com.veryant.commons.editor): shared part of the editor inputs for non-workspace storages.
package com.veryant.commons.editor.util;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PlatformUI;

/**
 * An editor input over an {@link IStorage} outside the workspace. Its name is the simple file
 * name; {@code getAdapter(IStorage.class)} gives the storage (never an IResource); two inputs are
 * equal when their storages are.
 */
abstract class AbstractStorageInput implements IStorageEditorInput {

	private final IStorage storage;

	AbstractStorageInput(IStorage storage) {
		this.storage = storage;
	}

	@Override
	public IStorage getStorage() {
		return storage;
	}

	/** The simple file name. */
	@Override
	public abstract String getName();

	@Override
	public ImageDescriptor getImageDescriptor() {
		if (PlatformUI.isWorkbenchRunning()) {
			return PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(getName());
		}
		return null;
	}

	@Override
	public String getToolTipText() {
		return storage.getFullPath() != null ? storage.getFullPath().toOSString() : getName();
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (IStorage.class.isAssignableFrom(adapter) && adapter.isInstance(storage)) {
			return adapter.cast(storage);
		}
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && storage.equals(((AbstractStorageInput) o).storage);
	}

	@Override
	public int hashCode() {
		return storage.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getToolTipText() + "]";
	}
}
