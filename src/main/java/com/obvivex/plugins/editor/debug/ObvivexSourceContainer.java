/*
 * Finds the source for a name within one project, returning at most one element. An absolute path
 * maps to the workspace file at that location, or else to file storage. A relative path is tried
 * as a project-relative file, then by bare file name in a depth-first search of the project's
 * folders.
 */
package com.obvivex.plugins.editor.debug;

import com.veryant.commons.editor.util.IOFileStorage;

import java.io.File;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainer;

public class ObvivexSourceContainer extends AbstractSourceContainer {
	private IProject project;

	public ObvivexSourceContainer(IProject project) {
		this.project = project;
	}

	@Override
	public Object[] findSourceElements(String name) throws CoreException {
		File f = new File(name);
		// An absolute path is the workspace file at that location, else file storage (not checked
		// to exist).
		if (f.isAbsolute()) {
			// getFileForLocation gives null for a location outside the workspace, which then falls
			// back to file storage.
			IFile ws = project.getWorkspace().getRoot().getFileForLocation(new Path(name));
			return new Object[]{ws != null && ws.exists() ? ws : new IOFileStorage(f, false)};
		}

		IFile ifile = project.getFile(new Path(name));
		if (ifile.exists()) return new Object[] { ifile };
		// Falls back to the last path segment, so "src/prog.cbl" missing at that path is searched
		// as "prog.cbl" anywhere in the project.
		name = f.getName();
		ifile = findFile(project, name);
		if (ifile != null) return new Object[] { ifile };
		// An empty array, never null, means nothing was found.
		return new Object[0];
	}

	/**
	 * Searches members in the order members() returns them, descending into each folder before
	 * later siblings, and returns the first existing file with that name.
	 */
	private IFile findFile(IContainer fld, String name) throws CoreException {
		IResource[] members = fld.members();
		for (int i = 0; i < members.length; i++) {
			if (members[i] instanceof IFile) {
				if (members[i].exists() && members[i].getName().equals(name)) {
					return (IFile)members[i];
				}
			} else if (members[i] instanceof IFolder) {
				IFile file = findFile ((IFolder)members[i], name);
				if (file != null) return file;
			}
		}
		return null;
	}

	@Override
	public String getName() {
		return "obviVex Source Container";
	}

	@Override
	public ISourceContainerType getType() {
		return null;
	}

}
