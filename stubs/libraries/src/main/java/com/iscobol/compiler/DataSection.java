// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): common part of the DATA DIVISION sections.
package com.iscobol.compiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A DATA DIVISION section: its span and its top-level items (01/77/78/66) in source order. */
public abstract class DataSection {
    private final Token firstToken;
    private Token lastToken;
    private final List<VariableDeclaration> items = new ArrayList<>();

    protected DataSection(Token firstToken) {
        this.firstToken = firstToken;
    }

    /** The section name word (e.g. WORKING-STORAGE), or the first entry when the header is missing. */
    public Token getFirstToken() {
        return firstToken;
    }

    /** Last token of the section in the same file as its first token; null if the section is empty. */
    public Token getLastToken() {
        return lastToken;
    }

    /** Top-level items; a fresh list with its own cursor. */
    public VariableDeclarationList getVariableDeclarationList() {
        return new VariableDeclarationList(items);
    }

    public List<VariableDeclaration> getItems() {
        return Collections.unmodifiableList(items);
    }

    void setLastToken(Token t) {
        lastToken = t;
    }

    void addItem(VariableDeclaration v) {
        items.add(v);
    }
}
