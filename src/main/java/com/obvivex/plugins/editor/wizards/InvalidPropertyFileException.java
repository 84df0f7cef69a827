/*
 * Unchecked exception for an invalid property file; each of its four constructors only passes a
 * message and/or cause on to RuntimeException.
 */
package com.obvivex.plugins.editor.wizards;

public class InvalidPropertyFileException extends RuntimeException {

    private static final long serialVersionUID = 323L;

    public InvalidPropertyFileException() {
        super();
    }

    public InvalidPropertyFileException(String arg0) {
        super(arg0);
    }

    public InvalidPropertyFileException(Throwable arg0) {
        super(arg0);
    }

    public InvalidPropertyFileException(String arg0, Throwable arg1) {
        super(arg0, arg1);
    }

}
