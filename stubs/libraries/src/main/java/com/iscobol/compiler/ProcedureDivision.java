// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): the PROCEDURE DIVISION.
package com.iscobol.compiler;

import java.util.ArrayList;
import java.util.List;

/** The PROCEDURE DIVISION: its header token and its paragraphs and sections in source order. */
public class ProcedureDivision {
    private final Token firstToken;
    private Token lastToken;
    private final List<Paragraph> paragraphs = new ArrayList<>();
    private final List<String> usingNames = new ArrayList<>();
    private String returningName;

    public ProcedureDivision(Token firstToken) {
        this.firstToken = firstToken;
    }

    /** The PROCEDURE word of the header, or the first statement when the header is missing. */
    public Token getFirstToken() {
        return firstToken;
    }

    public Token getLastToken() {
        return lastToken;
    }

    /** Paragraphs and sections (see {@link Paragraph#isSection()}), those from COPY files included. */
    public Paragraph[] getParagraphs() {
        return paragraphs.toArray(new Paragraph[0]);
    }

    /** Names in the header's USING phrase. */
    public List<String> getUsingNames() {
        return usingNames;
    }

    /** Name in the header's RETURNING phrase, or null. */
    public String getReturningName() {
        return returningName;
    }

    void setLastToken(Token t) {
        lastToken = t;
    }

    void addParagraph(Paragraph p) {
        paragraphs.add(p);
    }

    void setReturningName(String n) {
        returningName = n;
    }
}
