// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): a paragraph or section of the PROCEDURE DIVISION.
package com.iscobol.compiler;

/** A paragraph or section header of the PROCEDURE DIVISION. */
public class Paragraph {
    private final Token nameToken;
    private final boolean section;
    private final Paragraph parentSection;
    private final int tokenIndex;

    public Paragraph(Token nameToken, boolean section, Paragraph parentSection, int tokenIndex) {
        this.nameToken = nameToken;
        this.section = section;
        this.parentSection = parentSection;
        this.tokenIndex = tokenIndex;
    }

    public Token getNameToken() {
        return nameToken;
    }

    public String getName() {
        return nameToken.getWord();
    }

    /** True for a SECTION header. */
    public boolean isSection() {
        return section;
    }

    /** The section the paragraph is in, or null. */
    public Paragraph getSection() {
        return parentSection;
    }

    /** Index of the name token in {@link Pcc#getAllTokens()}. */
    public int getTokenIndex() {
        return tokenIndex;
    }
}
