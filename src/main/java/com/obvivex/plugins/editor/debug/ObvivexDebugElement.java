/*
 * Base debug element that keeps the launch given at construction and reports the debug model
 * identifier.
 */
package com.obvivex.plugins.editor.debug;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;

public class ObvivexDebugElement 
        extends DebugElement
        implements IDebugElement
{
    public static final String rcsid = "$Id: IscobolDebugElement.java,v 1.4 2007/02/07 13:36:49 devuser Exp $";
	/**
	 * Package-visible and set only in the constructor; getLaunch returns it.
	 */
	ILaunch launch;

	public ObvivexDebugElement(IDebugTarget target,ILaunch launch) {
		super(target);
		this.launch = launch;
	}	
		
	public ILaunch getLaunch() {
		return launch;
	}
	
    /**
     * Must match the identifier used by ObvivexBreakpoint so both belong to one debug model.
     */
    public String getModelIdentifier() {
        return "ObvivexDebugModel";
    }
}
