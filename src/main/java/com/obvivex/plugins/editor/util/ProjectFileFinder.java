/*
 * Locates a named file for the compiler. It tries each relative directory in the sp option with
 * each extension from the ce option, as members of the resource's project. Each hit is recorded in
 * fileMap, from its filesystem location to the workspace file, so callers can map compiler results
 * back to IFiles.
 */
package com.obvivex.plugins.editor.util;

import com.iscobol.compiler.FileFinder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;

public class ProjectFileFinder implements FileFinder
{
	private IResource resource;
	private String spOption;
	private String ceOption;
	private Map<File, IFile> fileMap = new HashMap<File, IFile>();
	
	public ProjectFileFinder(IResource res, String spOpt, String ceOpt)
	{
		resource = res;
		spOption = spOpt;
		ceOption = ceOpt;
	}
	
	public File findFile(String name)
	{
		IProject prj = resource.getProject();
		if (prj == null)
			return null;
		if (spOption == null)
			return null;
		
		// Both options are lists split on the platform path separator, such as ":" on Unix.
		StringTokenizer st = new StringTokenizer(spOption, File.pathSeparator);
		String[] pthList = new String[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++)
			pthList[i] = st.nextToken();
		String[] extList;
		if (ceOption != null) {
			st = new StringTokenizer(ceOption, File.pathSeparator);
			// Slot 0 holds the empty extension, so the bare name is tried first; for example, with
			// ceOpt "cpy:cbl" the list is "", ".cpy", ".cbl".
			extList = new String[st.countTokens()+1];
			extList[0] = "";
			for (int i = 1; st.hasMoreTokens(); i++)
				extList[i] = "." + st.nextToken();
		} else {
			extList = new String[] {""};
		}
		for (int i = 0; i < pthList.length; i++) {
			File tmp = new File(pthList[i]);
			// Absolute entries are skipped, so only directories relative to the project are
			// searched.
			if (!tmp.isAbsolute()) {
				for (int j = 0; j < extList.length; j++) {
					// For example, spOpt "copy" and name "A" try copy/A, then copy/A.cpy; the
					// first file found, taking directories first and then extensions, is returned.
					Path path = new Path(pthList[i]+"/"+name+extList[j]); 
					IResource res = PluginUtilities.findMember(resource.getProject(), path);
					if (res instanceof IFile) {
						File result = res.getLocation().toFile();
						fileMap.put(result, (IFile)res);
						return result;
					}
				}
			}
		}
		return null;
	}

	public IResource getResource()
	{
		return resource;
	}

	public String getSpOption()
	{
		return spOption;
	}

	public String getCeOption()
	{
		return ceOption;
	}

	public Map<File, IFile> getFileMap()
	{
		return fileMap;
	}
}
