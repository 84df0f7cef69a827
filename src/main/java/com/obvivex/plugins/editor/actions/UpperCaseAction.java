/*
 * Formatting action that upper-cases each line passed in by the base class. Its label and tooltip
 * come from the resource bundle, and its action and command ids are fixed.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.VresourceBundle;

public class UpperCaseAction extends FormatTextAction {

    public final static String DEFINITION_ID = "com.veryant.commons.editor.commands.textUpperCase";
    public static final String ID = "com.obvivex.plugins.editor.actions.UpperCaseAction";

    public UpperCaseAction() {
        super(VresourceBundle.getString("upperCaseAction.label"), VresourceBundle
                .getString("upperCaseAction.tooltip"), null);
        // Linking the definition id to the command lets a key binding for that command trigger
        // this action.
        setActionDefinitionId(DEFINITION_ID);
        setId(ID);
    }

    /* (non-Javadoc)
     * @see com.obvivex.plugins.editor.actions.FormatTextAction#formatText(java.lang.String[])
     */
    
    protected String[] formatText(String[] origText) {
        // The result has the same length and order as the input, so an empty array gives an empty
        // array.
        String[] Return = new String[origText.length];
        for (int i = 0; i < origText.length; i++) {
            // toUpperCase() follows the default locale, so output can depend on it; for example,
            // under a Turkish locale 'i' becomes a dotted capital I.
            Return[i] = origText[i].toUpperCase();
        }
        return Return;
    }
}
