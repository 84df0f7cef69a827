/*
 * Answers the "insourcefolder" property test for workspace files. The result is true only when the
 * file's project has the named nature and one of the file's ancestor containers equals the
 * project's configured source folder. Any other property name, any non-file receiver, and any
 * exception during the check all give false.
 */
package com.obvivex.plugins.editor.util;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class ObvivexPropertyTester extends PropertyTester
{
	private static final String iscobolNature = "com.obvivex.plugins.editor.ObvivexEditor.ObvivexNature";
	public static final String rcsid = "$Id: IscobolPropertyTester.java,v 1.2 2008/02/27 14:42:45 devuser Exp $";
	
	public ObvivexPropertyTester()
	{
		// NOP
	}

	public boolean test(Object receiver, String propName, Object[] args, Object expectedValue)
	{
		if (propName.equals("insourcefolder") && receiver instanceof IFile)
			return isInSourceFolder((IFile)receiver);
		return false;
	}

	private boolean isInSourceFolder(IFile resource)
	{
		try {
			IProject project = resource.getProject();
			// Exceptions from getNature or from the source-folder lookup are swallowed by the
			// catch below and end in false.
			if (project != null && project.getNature(iscobolNature) != null) {
				IContainer sf = PluginUtilities.getSourceFolder(project, PluginUtilities.getPersistentProperty(project, SettingMode.DEFAULT_MODE, "sourcedir"));
				// The walk starts at the immediate parent and goes up, so a file at any depth
				// under the source folder matches.
				for (IContainer par = resource.getParent(); par != null; par = par.getParent()) {
					if (par.equals(sf))
						return true;
				}
			}
		} catch (Exception ex) {
			// NOP
		}
		return false;
	}
}
