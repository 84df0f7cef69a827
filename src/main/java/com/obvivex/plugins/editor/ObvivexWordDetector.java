/*
 * Tells word rules which characters start and continue a word, allowing hyphens inside words and a
 * digit at the start, so "WS-COUNT" and "1ST-REC" each scan as one word.
 */
package com.obvivex.plugins.editor;

import org.eclipse.jface.text.rules.IWordDetector;

public class ObvivexWordDetector implements IWordDetector {

    public static final String rcsid="$Id: IscobolWordDetector.java,v 1.1.1.1 2006/10/16 08:30:36 devuser Exp $";

    /**
     * Is a character part of a word.
     */
    public static boolean IsWordPart(char character) {
    	// A hyphen counts along with Java identifier characters, so "A-B" stays one word.
    	if (!(Character.isJavaIdentifierPart(character) || character == '-'))
    		return false;
    	
    	return true;
    }

    /**
     * Digits can start a word, as well as Java identifier start characters.
     */
    public static boolean IsWordStart(char character) {
    	if (!(Character.isJavaIdentifierStart(character) || Character.isDigit(character)))
    		return false;
    	
    	return true;
    }
    
    /**
     * The interface methods delegate to the static checks, which can also be called without an
     * instance.
     */
    public boolean isWordPart(char character) {
    	return IsWordPart(character);
    }

    public boolean isWordStart(char character) {
    	return IsWordStart(character);
    }
}
