// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): access to the files read for one compilation.
package com.iscobol.compiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The readers of one compilation: element 0 is the main file's, then one per COPY file read. */
public class TokenManager {
    private final List<PreProcessor> preProcessors = new ArrayList<>();
    private final List<Token> tokens = new ArrayList<>();

    public List getAllPreProcessors() {
        return preProcessors;
    }

    /** All tokens after COPY expansion, separators and comments excluded. */
    public List<Token> getAllTokens() {
        return Collections.unmodifiableList(tokens);
    }

    void addPreProcessor(PreProcessor pp) {
        preProcessors.add(pp);
    }

    List<Token> tokenList() {
        return tokens;
    }
}
