/*
 * Tree contents an element supplies through getAdapter, preferred over the workbench defaults.
 */
package com.obvivex.plugins.editor.views;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public interface ObvivexWorkbenchAdapter
{
	Image getImage();
	ImageDescriptor getImageDescriptor();
	Object[] getChildren();
	String getLabel();
	Object getParent();
	boolean hasChildren();
}
