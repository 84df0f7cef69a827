// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): thrown by Pcc.run when the program has errors.
package com.iscobol.compiler;

/** Thrown by {@link Pcc#run} when errors of type 3 or 4 were found; {@link #pcc} carries them. */
public class ErrorInCompilationException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The compiled unit; its getErrors() holds the diagnostics. */
    public transient Pcc pcc;

    public ErrorInCompilationException(Pcc pcc, String message) {
        super(message);
        this.pcc = pcc;
    }
}
