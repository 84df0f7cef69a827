// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): the DATA DIVISION of a program, factory, object or method.
package com.iscobol.compiler;

/** The DATA DIVISION: its span and its sections (null when absent). */
public class DataDivision {
    private final Token firstToken;
    private Token lastToken;
    WorkingStorageSection workingStorage;
    LinkageSection linkage;
    ScreenSection screen;
    FileSection file;

    public DataDivision(Token firstToken) {
        this.firstToken = firstToken;
    }

    /** The DATA word of the header, or the first token of the division when the header is missing. */
    public Token getFirstToken() {
        return firstToken;
    }

    /** Last token of the division in the same file as its first token. */
    public Token getLastToken() {
        return lastToken;
    }

    /** WORKING-STORAGE SECTION (LOCAL-STORAGE items are added to it too), or null. */
    public WorkingStorageSection getWorkingStorageSection() {
        return workingStorage;
    }

    public LinkageSection getLinkageSection() {
        return linkage;
    }

    public ScreenSection getScreenSection() {
        return screen;
    }

    public FileSection getFileSection() {
        return file;
    }

    void setLastToken(Token t) {
        lastToken = t;
    }
}
