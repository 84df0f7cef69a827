// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): an ENTRY point of the PROCEDURE DIVISION.
package com.iscobol.compiler;

import java.util.ArrayList;
import java.util.List;

/** An ENTRY statement; its name token is the quoted literal as written. */
public class Entry {
    private final Token nameToken;
    private final List<String> usingNames = new ArrayList<>();

    public Entry(Token nameToken) {
        this.nameToken = nameToken;
    }

    public Token getNameToken() {
        return nameToken;
    }

    /** The entry name without quotes. */
    public String getName() {
        String w = nameToken.getWord();
        return w.length() >= 2 ? w.substring(1, w.length() - 1) : w;
    }

    public List<String> getUsingNames() {
        return usingNames;
    }
}
