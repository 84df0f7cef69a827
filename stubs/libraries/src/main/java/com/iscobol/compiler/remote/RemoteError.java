// Stand-in for the remote compiler's diagnostic value, written from the plug-in's callers
// (PluginUtilities.convertToErrorObj).
package com.iscobol.compiler.remote;

import java.io.Serializable;

/**
 * One compiler diagnostic sent back by the server. The fields mean the same as the arguments of
 * Errors.print: number, type (1 info, 2 warning, 3 error, 4 severe), 1-based line, 0-based column
 * (offset), file name, message text and the offending text ("other").
 */
public class RemoteError implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int errorNumber;
    private final int errorType;
    private final int lineNumber;
    private final int offset;
    private final String filename;
    private final String message;
    private final String other;

    public RemoteError(int errorNumber, int errorType, int lineNumber, int offset,
            String filename, String message, String other) {
        this.errorNumber = errorNumber;
        this.errorType = errorType;
        this.lineNumber = lineNumber;
        this.offset = offset;
        this.filename = filename;
        this.message = message;
        this.other = other;
    }

    public int getErrorNumber() { return errorNumber; }
    public int getErrorType() { return errorType; }
    public int getLineNumber() { return lineNumber; }
    public int getOffset() { return offset; }
    public String getFilename() { return filename; }
    public String getMessage() { return message; }
    public String getOther() { return other; }

    public String toString() {
        return filename + ":" + lineNumber + ":" + offset + ": #" + errorNumber + " " + message;
    }
}
