package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditor;

import org.eclipse.jface.resource.ImageDescriptor;

public class ChangeSourceFormatToAnsiAction extends ChangeSourceFormatAction {

	public ChangeSourceFormatToAnsiAction() {
		super();
	}

	public ChangeSourceFormatToAnsiAction(String text, String toolTipText,
			ImageDescriptor image) {
		super(text, toolTipText, image);
	}

	/**
	 * Code 1 must match what ObvivexEditor.getSourceFormat reports for ANSI, or the check mark is
	 * wrong.
	 */
	protected final int getSourceFormat() {
		return 1;
	}

	protected void setSourceFormat(ObvivexEditor isEd) {
		isEd.setSourceFormatAnsi();
	}
	
}
