package com.obvivex.plugins.editor.templates;

import com.veryant.commons.editor.templates.AbstractCobolContextType;

/**
 * Template context type for the editor; everything except the screen-properties lookup comes from
 * AbstractCobolContextType.
 */
public class ObvivexContextType extends AbstractCobolContextType {

	/**
	 * @param screenname
	 * @return the properties of the screen; currently always empty
	 */
	public String[] getScreenProperties(String screenname) {
		return new String[] {};
	}
}
