/*
 * Supplies a breakpoint toggle target and a run-to-line target for the editor, plus a launchable
 * for source files. A source file can arrive either as a file editor input or as a workspace file.
 * Other adapter types, or objects that fail a check, get null.
 */
package com.obvivex.plugins.editor.debug;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.obvivex.plugins.editor.util.ObvivexLaunchable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.ui.actions.IRunToLineTarget;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.ui.part.FileEditorInput;

public class ObvivexBreakpointAdapterFactory 
			implements IAdapterFactory
{
	public Object getAdapter(Object adaptableObject, Class adapterType) { 
		if (adapterType == IToggleBreakpointsTarget.class) { 
            if (adaptableObject instanceof ObvivexEditor) {
            	ObvivexEditor editorPart = ((ObvivexEditor)adaptableObject);
				// Breakpoints need a resource or storage behind the editor input to attach their
				// marker to, so editors with neither get no toggle target.
				if(editorPart.getEditorInput().getAdapter(IResource.class)!=null ||
				    editorPart.getEditorInput().getAdapter(IStorage.class)!=null)
				{
					return (IToggleBreakpointsTarget)new ObvivexBreakpointAdapter();
				}
			}
		} else if (adapterType == IRunToLineTarget.class) {
			if (adaptableObject instanceof ObvivexEditor)
				return (IRunToLineTarget)new ObvivexRunToLineAdapter();
		} else if (adapterType == ObvivexLaunchable.class) {
            // Both branches test isSourceFile on the underlying file, so non-source files get no
            // launchable.
            if(adaptableObject instanceof FileEditorInput) {
                if(PluginUtilities.isSourceFile(((FileEditorInput)adaptableObject).getFile())) {
                    return new ObvivexLaunchable();
                }
            } else if(adaptableObject instanceof IFile) {
                if(PluginUtilities.isSourceFile(((IFile)adaptableObject))) {
                    return new ObvivexLaunchable();
                }
            }
        }
		return null; 
	}

	/**
	 * ObvivexLaunchable is handled in getAdapter but not listed here.
	 */
	@SuppressWarnings("unchecked")
    public Class[] getAdapterList() { 
		return new Class[] {IToggleBreakpointsTarget.class, IRunToLineTarget.class}; 
	}
}
