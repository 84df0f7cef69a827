package com.obvivex.plugins.editor;

import org.eclipse.jface.text.rules.IWhitespaceDetector;

/**
 * Detects white space chars.
 * 
 *  
 */
public class ObvivexWhitespaceDetector implements IWhitespaceDetector {

    public static final String rcsid="$Id: IscobolWhitespaceDetector.java,v 1.1.1.1 2006/10/16 08:30:36 devuser Exp $";

    /**
     * Is a character white space.
     */
    public boolean isWhitespace(char character) {
        return Character.isWhitespace(character);
    }
    
}
