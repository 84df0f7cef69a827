/*
 * Contract for a builder that builds or cleans a whole project, reporting progress through the
 * given monitor.
 */
package com.obvivex.plugins.editor.builder;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IObvivexProjectBuilder {	
	public void build(IProject prj, IProgressMonitor monitor);
	public void clean(IProject prj, IProgressMonitor monitor);
}
