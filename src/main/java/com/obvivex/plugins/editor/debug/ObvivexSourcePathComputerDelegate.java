/*
 * Chooses where to look for source for a launch configuration. If its "projectname" attribute
 * names an existing, open project, lookup uses that project's container and then an
 * ObvivexSourceContainer for it; otherwise it uses the whole workspace.
 */
package com.obvivex.plugins.editor.debug;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputerDelegate;
import org.eclipse.debug.core.sourcelookup.containers.ProjectSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.WorkspaceSourceContainer;

public class ObvivexSourcePathComputerDelegate implements ISourcePathComputerDelegate {
	public static final String ID = "ObvivexSourcePathComputerDelegate";

	public ISourceContainer[] computeSourceContainers(ILaunchConfiguration conf, IProgressMonitor monitor)
			throws CoreException {
		ISourceContainer[] containers = (ISourceContainer[])null;

		// Defaults to null when the attribute is absent, which leads to the workspace container.
		String projectName = conf.getAttribute("projectname", (String)null);
		if (projectName != null) {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			// getProject returns a handle even for a missing project, so existence and openness
			// are checked; a closed project also falls back to the workspace.
			if ((project != null) && project.exists() && project.isOpen()) {
				// The false flag keeps referenced projects out of the search; the project
				// container comes before the name-based search.
				containers = new ISourceContainer[] {
									   new ProjectSourceContainer(project, false),
									   new ObvivexSourceContainer(project)
								};
			}
		}
		if (containers == null) {
			containers = new ISourceContainer[] {new WorkspaceSourceContainer()};
		}
		return containers;
	}

}
