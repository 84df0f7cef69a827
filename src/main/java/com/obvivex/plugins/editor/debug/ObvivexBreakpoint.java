/*
 * Line breakpoint whose marker holds the line number and a message naming the storage and line.
 * For workspace files the marker is created on the file in a workspace operation under the file's
 * marker rule. For other storage a BreakpointMarker is built and linked back to this breakpoint
 * and the editor. Equality compares storage and line number, and the file name, class name and
 * text all come from the storage.
 */
package com.obvivex.plugins.editor.debug;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.LineBreakpoint;

/**
 * Breakpoint
 */
public class ObvivexBreakpoint 
			extends LineBreakpoint 
{
    public static final String ID = "ObvivexBreakpoint";
    /**
     * Null for breakpoints restored through the no-argument constructor; getStorage then falls
     * back to the marker's resource when that resource is a file.
     */
    private IStorage storage;

    /**
     * Constructor is used by the platform to persist breakpoints
     */
    public ObvivexBreakpoint() {
    }

    public ObvivexBreakpoint(final IStorage storage, 
							final int lineNumber,
							final ObvivexEditor editor)
		throws CoreException 
	{
		super();
		
        this.storage = storage;
				
		IWorkspaceRunnable wr = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
                IMarker marker;
                BreakpointMarker bpMarker = null;
                String type = "com.obvivex.plugins.editor.ObvivexEditor.ObvivexBreakpointMarker";
                
                // Non-file storage cannot carry workspace markers, so a BreakpointMarker object is
                // created instead.
                if(ObvivexBreakpoint.this.storage instanceof IFile) {
                    marker = ((IFile)ObvivexBreakpoint.this.storage).createMarker(type);
                } else {
                    bpMarker = new BreakpointMarker(type);
                    marker = bpMarker;
                }   
                // The model identifier attribute ties the marker to this breakpoint's debug model.
                marker.setAttribute(IBreakpoint.ID, getModelIdentifier());
				marker.setAttribute(IMarker.MESSAGE, "Breakpoint: " + ObvivexBreakpoint.this.storage.getName() + " [line: " + lineNumber + "]");
				// setMarker must come before setEnabled and setLineNumber, because both write
				// attributes on that marker.
				setMarker(marker);
                setEnabled(true);
                setLineNumber(lineNumber);
                if(bpMarker!=null) {
                    bpMarker.setBreakpoint(ObvivexBreakpoint.this);
                    bpMarker.setEditor(editor);
                }
			}            
		};
        
		// Files get a marker scheduling rule so marker creation does not clash with other
		// workspace changes; other storage runs with no rule.
		if(storage instanceof IFile) {
            this.run(getMarkerRule((IFile)storage), wr);
		} else {
            this.run(null, wr);
		}
    }
    
    
    public String getClassName() {
        return PluginUtilities.getObvivexClassName(getStorage().getName());
    }
    
    public String getModelIdentifier() {
        return "ObvivexDebugModel";
    }

    /**
     * Returns the current marker without any check, so callers receive null when none has been
     * set.
     */
    protected IMarker ensureMarker() throws DebugException {
        return getMarker();
    }
    
    public IStorage getStorage() {
        if(storage!=null)
            return storage;
        IResource r;
        if((r=getMarker().getResource()) instanceof IFile)
            return (IFile)r;
        return null;
    }
    
    public void setLineNumber(int lineNumber) throws CoreException {
        getMarker().setAttribute(IMarker.LINE_NUMBER, lineNumber);
    }

    public int getLineNumber() {
        // Gives 0 when the marker has no line number attribute.
        return getMarker().getAttribute(IMarker.LINE_NUMBER, 0);
    }
    
    public String getFilename() {
    	return getStorage().getName();
    }
    
    /**
     * Matches only when both the storage, compared with its own equals, and the line number agree.
     */
    public boolean equals(IStorage storage, int lineNumber) {
    	if(getStorage().equals(storage) && getLineNumber()==lineNumber) {
    		return true;
    	}
    	return false;
    }
    
	/**
	 * Compares location only, so two breakpoints on the same line of the same storage are equal
	 * whatever their enabled state.
	 */
	public boolean equals(Object o) {
    	if(!(o instanceof ObvivexBreakpoint)) { 
    		return false;
        }

        ObvivexBreakpoint bp = (ObvivexBreakpoint)o;
        return equals(bp.getStorage(), bp.getLineNumber());
    }

	/**
	 * Produces text such as "name [line: 12]".
	 */
	public String toString() {
		StringBuffer ret = new StringBuffer();
		
		ret.append(getStorage().getName());
		ret.append(" [line: " + getLineNumber());
		ret.append("]");
		
		return ret.toString();
	}
}
