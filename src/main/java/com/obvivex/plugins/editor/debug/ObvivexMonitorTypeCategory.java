/*
 * Groups monitor breakpoints under a category named by the "mon_cat_name" resource string, with
 * the new-monitor image as its icon.
 */
package com.obvivex.plugins.editor.debug;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;

import org.eclipse.debug.ui.BreakpointTypeCategory;

public class ObvivexMonitorTypeCategory extends BreakpointTypeCategory {
	public ObvivexMonitorTypeCategory() {
		super (VresourceBundle.getString("mon_cat_name"),
		ObvivexEditorPlugin.getDefault().getImageProvider().getDescriptor("/newmonitor.gif"));

	}
}
