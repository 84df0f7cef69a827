/*
 * Capitalizes the first letter of each word and lowercases the rest of it, line by line, for the
 * editor's format-text command.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.VresourceBundle;

import java.util.StringTokenizer;

import org.eclipse.ui.IEditorActionDelegate;

public class CapitalizeAction extends FormatTextAction implements
		IEditorActionDelegate {
	public static final String DEFINITION_ID = "com.veryant.commons.editor.commands.textCapitalize";
	public static final String ID="com.obvivex.plugins.editor.actions.CapitalizeAction";
	
	public CapitalizeAction() {
		super(VresourceBundle.getString("capitalizeAction.label"),
				VresourceBundle.getString("capitalizeAction.tooltip"), null);
		setActionDefinitionId(DEFINITION_ID);
		setId(ID);
	}

	private final static String tokenSep = " .,;\n\r\t()_-/+*<>=\032";
	
	protected String[] formatText(String[] origText) {
		String[] results = new String[origText.length];
		for (int i = 0; i < origText.length; i ++) {
			// The final true makes each separator come back as its own token, so spacing and
			// punctuation are copied through in place; for example "hello WORLD-foo" gives
			// "hello", " ", "WORLD", "-", "foo" and then "Hello World-Foo".
			StringTokenizer stn = new StringTokenizer(origText[i], tokenSep, true);
			StringBuffer buf = new StringBuffer();
			while (stn.hasMoreTokens()) {
				String tk = stn.nextToken();
				if (tk.length() > 0 && Character.isLetter(tk.charAt(0))) {					
					buf.append(Character.toUpperCase(tk.charAt(0)));
					if (tk.length() > 1) {
						buf.append(tk.substring(1).toLowerCase());				
					}
				} else {
					// Separators, and any word starting with a non-letter such as "3ABC", are
					// lowercased whole, so "3ABC" becomes "3abc".
					buf.append(tk.toLowerCase());
				}
			}
			results[i] = buf.toString();
		}
		return results;
	}
}
