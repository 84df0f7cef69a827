/*
 * Switches the active ObvivexEditor to its default source format. It reports code 0, so the base
 * class checks this action when the editor is in that format.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditor;

import org.eclipse.jface.resource.ImageDescriptor;

public class ChangeSourceFormatToDefaultAction extends ChangeSourceFormatAction {

	public ChangeSourceFormatToDefaultAction() {
		super();
	}

	public ChangeSourceFormatToDefaultAction(String text, String toolTipText,
			ImageDescriptor image) {
		super(text, toolTipText, image);
	}
	
	/**
	 * Code 0 must match what ObvivexEditor.getSourceFormat reports for the default format.
	 */
	protected final int getSourceFormat() {
		return 0;
	}
	
	protected void setSourceFormat(ObvivexEditor editor) {
		// The base run removes this action's listener before this call and adds it back after.
		editor.setSourceFormatDefault();
	}

}
