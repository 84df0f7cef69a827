/*
 * Groups breakpoints in the Breakpoints view by kind, using one shared category for breakpoints
 * and one for watchpoints.
 */
package com.obvivex.plugins.editor.debug;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.AbstractBreakpointOrganizerDelegate;
import org.eclipse.debug.ui.IBreakpointOrganizerDelegate;

public class ObvivexBreakpointOrganizer 
			extends AbstractBreakpointOrganizerDelegate
			implements IBreakpointOrganizerDelegate 
{	
    public static final String ID = "ObvivexBreakpointOrganizer"; 

	/**
	 * Static and created once, so every breakpoint of one kind gets the same category instance and
	 * lands in one group.
	 */
	private static final ObvivexBreakpointTypeCategory        breakpointTypeCategory = new ObvivexBreakpointTypeCategory();
	private static final ObvivexMonitorTypeCategory monitorTypeCategory = new ObvivexMonitorTypeCategory();

	/**
	 * Returns one category for Obvivex breakpoints or watchpoints and null for any other
	 * breakpoint.
	 */
	public IAdaptable[] getCategories(IBreakpoint breakpoint) {
		IAdaptable Return = null;
		
		if(breakpoint instanceof ObvivexBreakpoint)
			Return = breakpointTypeCategory;
		else if(breakpoint instanceof ObvivexWatchpoint)
			Return = monitorTypeCategory;
				
		// A match yields a one-element array holding the shared category.
		if(Return!=null)
			return new IAdaptable[] {Return};
		else
			return null;
	}
}
