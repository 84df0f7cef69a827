package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditor;

import org.eclipse.jface.resource.ImageDescriptor;

public class ChangeSourceFormatToTerminalAction extends ChangeSourceFormatAction {

	public ChangeSourceFormatToTerminalAction() {
		super();
	}

	public ChangeSourceFormatToTerminalAction(String text, String toolTipText,
			ImageDescriptor image) {
		super(text, toolTipText, image);
	}
	
	/**
	 * Code 2 must match what ObvivexEditor.getSourceFormat reports for terminal format, or the
	 * check mark is wrong.
	 */
	protected final int getSourceFormat() {
		return 2;
	}
	
	protected void setSourceFormat(ObvivexEditor editor) {
		editor.setSourceFormatTerminal();
	}

}
