// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): collector of compiler diagnostics.
package com.iscobol.compiler;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Receives every diagnostic through {@link #print}. Types: 1 information, 2 warning, 3 error,
 * 4 severe error. Subclasses may override print to store their own message objects; this class
 * stores the formatted message text.
 */
public class Errors implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int CANNOT_READ_SOURCE = 1;
    public static final int COPY_NOT_FOUND = 2;
    public static final int MISSING_HEADER = 3;
    public static final int MISSING_PROGRAM_ID = 4;
    public static final int STATEMENT_OUTSIDE_PROCEDURE = 5;
    public static final int UNDECLARED_DATA_NAME = 6;
    public static final int UNDEFINED_PARAGRAPH = 7;
    public static final int REDEFINES_NOT_FOUND = 9;
    public static final int COPY_RECURSION = 10;
    public static final int CODE_GENERATION_FAILED = 12;
    public static final int ANALYSIS_INCOMPLETE = 13;
    public static final int UNUSED_DATA_ITEM = 108;

    private static final Map<Integer, String> DESCRIPTIONS = new TreeMap<>();
    static {
        DESCRIPTIONS.put(CANNOT_READ_SOURCE, "Cannot read source file:");
        DESCRIPTIONS.put(COPY_NOT_FOUND, "COPY file not found:");
        DESCRIPTIONS.put(MISSING_HEADER, "Missing division or section header:");
        DESCRIPTIONS.put(MISSING_PROGRAM_ID, "Missing PROGRAM-ID or CLASS-ID paragraph");
        DESCRIPTIONS.put(STATEMENT_OUTSIDE_PROCEDURE, "Statement outside the PROCEDURE DIVISION:");
        DESCRIPTIONS.put(UNDECLARED_DATA_NAME, "Undeclared data name:");
        DESCRIPTIONS.put(UNDEFINED_PARAGRAPH, "Undefined paragraph or section:");
        DESCRIPTIONS.put(REDEFINES_NOT_FOUND, "REDEFINES object not found:");
        DESCRIPTIONS.put(COPY_RECURSION, "COPY file includes itself:");
        DESCRIPTIONS.put(CODE_GENERATION_FAILED, "Code generation failed:");
        DESCRIPTIONS.put(ANALYSIS_INCOMPLETE, "Source could not be fully analyzed:");
        DESCRIPTIONS.put(UNUSED_DATA_ITEM, "Data item never used:");
    }

    /** Description of each error number (Integer to String). */
    protected Hashtable errorDesc = new Hashtable(DESCRIPTIONS);
    /** Stored messages; this class stores Strings, subclasses their own objects. */
    protected Vector allMessages = new Vector();
    protected int info;
    protected int warning;
    protected int rErrors;
    protected int sErrors;

    public Errors() {
    }

    /**
     * Reports one diagnostic.
     * @param errNum error number (see {@link #getErrorDescription})
     * @param type 1 information, 2 warning, 3 error, 4 severe
     * @param line 1-based line in fileName
     * @param column 0-based column (relative to column 8 in ANSI format)
     * @param text the offending text, or null
     * @param cause an exception behind the error, or null
     * @param fileName full path of the file (may be a COPY file)
     */
    public void print(int errNum, int type, int line, int column, String text, Exception cause, String fileName) {
        StringBuilder sb = new StringBuilder();
        sb.append(typeTag(type)).append('#').append(errNum).append(' ').append(getErrorDescription(errNum));
        if (text != null)
            sb.append(' ').append(text);
        sb.append("; file = ").append(fileName);
        if (line > 0)
            sb.append(", line = ").append(line);
        if (column > 0)
            sb.append(", col ").append(column);
        allMessages.addElement(sb.toString());
        count(type);
    }

    protected void count(int type) {
        switch (type) {
        case 1: info++; break;
        case 2: warning++; break;
        case 3: rErrors++; break;
        case 4: sErrors++; break;
        default: break;
        }
    }

    protected static String typeTag(int type) {
        switch (type) {
        case 1: return "--I: ";
        case 2: return "--W: ";
        case 3: return "--E: ";
        case 4: return "--S: ";
        default: return "--?: ";
        }
    }

    /** Writes the stored messages and a summary to standard error; true when there are errors. */
    public boolean printEndMessage() {
        for (Object m : allMessages)
            System.err.println(m);
        System.err.println(getTotalErrorCount() + " message(s): " + info + " information, " + warning
                + " warning(s), " + rErrors + " error(s), " + sErrors + " severe error(s)");
        return rErrors + sErrors > 0;
    }

    public int getTotalErrorCount() {
        return info + warning + rErrors + sErrors;
    }

    public int getErrorCount(int type) {
        switch (type) {
        case 1: return info;
        case 2: return warning;
        case 3: return rErrors;
        case 4: return sErrors;
        default: return 0;
        }
    }

    public Vector getAllMessages() {
        return allMessages;
    }

    /** Text of an error number, or "Unknown error" for a number the compiler never emits. */
    public static String getErrorDescription(int errNum) {
        String d = DESCRIPTIONS.get(errNum);
        return d != null ? d : "Unknown error";
    }
}
