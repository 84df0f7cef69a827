package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.VresourceBundle;

/** This action converts any selected text stretches to lower case.
 */
public class LowerCaseAction extends FormatTextAction  {
    /** ID of the hotkey definition (command). */
    public static final String DEFINITION_ID = "com.veryant.commons.editor.commands.textLowerCase"; //$NON-NLS-1$

    /** ID of the action. */
    public static final String ID = "com.obvivex.plugins.editor.actions.LowerCaseAction"; //$NON-NLS-1$

	/**
	 * Creates a new <code>LowerCaseAction</code>.
	 */
	public LowerCaseAction() {
            super(VresourceBundle.getString("lowerCaseAction.label"),
                  VresourceBundle.getString("lowerCaseAction.tooltip"),
                  null);
            setActionDefinitionId(DEFINITION_ID);
            setId(ID);
	}

	/*
	 * @see FormatTextAction#formatText
	 */
	protected String[] formatText(String[] origText) {
		// One output string per input range, same order, as FormatTextAction requires.
		String[] Return = new String[origText.length];
		for (int i = 0; i < origText.length; i++)
			Return[i] = origText[i].toLowerCase();

		return Return;
	}
}
