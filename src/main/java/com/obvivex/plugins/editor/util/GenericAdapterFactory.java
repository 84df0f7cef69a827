/*
 * Adapts workspace files, and file editor inputs that wrap them, to ObvivexLaunchable when
 * PluginUtilities.isSourceFile accepts the file.
 */
package com.obvivex.plugins.editor.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Adapts source files and their editor inputs to <b>ObvivexLaunchable</b>.
 */
public class GenericAdapterFactory implements IAdapterFactory {
	
	public static final String rcsid = "$Id: IscobolBreakpointAdapterFactory.java,v 1.5 2009/04/06 09:45:22 devuser Exp $";

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(Object, Class)
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		// Any other adapter type, any other kind of object, or a file the check rejects yields
		// null; each accepted request creates a new ObvivexLaunchable.
		if (adapterType == ObvivexLaunchable.class) {
			if(adaptableObject instanceof FileEditorInput){
				IFile iFile = ((FileEditorInput)adaptableObject).getFile();
				if(PluginUtilities.isSourceFile(iFile))
					return new ObvivexLaunchable();
			} else if(adaptableObject instanceof IFile){
				if(PluginUtilities.isSourceFile((IFile)adaptableObject))
					return new ObvivexLaunchable();
			} 
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IAdapterFactory#getAdapterList()
	 */
	public Class[] getAdapterList() {
		// Lists the one adapter type that getAdapter can return.
		return new Class[] {
			ObvivexLaunchable.class,
		};
	}
}
