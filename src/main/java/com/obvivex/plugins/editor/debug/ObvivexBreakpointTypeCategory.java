/*
 * Breakpoint category named from the resource bundle key bp_cat_name, shown with the breakpoints
 * icon from the plugin's image provider.
 */
package com.obvivex.plugins.editor.debug;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;

import org.eclipse.debug.ui.BreakpointTypeCategory;

/**
 * Breakpoint type category - Iscobol Breakpoints
 */
public class ObvivexBreakpointTypeCategory
            extends BreakpointTypeCategory
{
    public static final String rcsid = "$Id: IscobolBreakpointTypeCategory.java,v 1.4 2008/02/27 14:40:13 devuser Exp $";
	
	public ObvivexBreakpointTypeCategory()
	{
		super(
            VresourceBundle.getString("bp_cat_name"), 
			ObvivexEditorPlugin.getDefault().getImageProvider().getDescriptor("/breakpoints.gif")); 
	}
	
	/**
	 * getChildren and getParent only delegate to the superclass.
	 */
	public Object[] getChildren( Object element )
	{
		return super.getChildren( element );
	}
	
	public Object getParent( Object element )
	{
		return super.getParent( element );
	}
}
