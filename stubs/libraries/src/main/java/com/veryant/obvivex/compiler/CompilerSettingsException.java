// Stand-in for the outside compiler settings API (com.veryant.obvivex.compiler): invalid option combination.
package com.veryant.obvivex.compiler;

/** Thrown by {@link CompilerSettings} when the options cannot be used together; the message is shown to the user. */
public class CompilerSettingsException extends Exception {
    private static final long serialVersionUID = 1L;

    public CompilerSettingsException(String message) {
        super(message);
    }
}
