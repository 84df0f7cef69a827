// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): one lexical token.
package com.iscobol.compiler;

/**
 * A token: its code (see {@link CobolToken}), its exact source text, its 1-based line in its own
 * file, its 0-based offset and the file it comes from. For tokens made by {@link Pcc} in ANSI
 * fixed format the offset is relative to column 8; otherwise it is relative to column 1.
 */
public class Token {
    private final int toknum;
    private final String word;
    private final int fln;
    private final int offset;
    private final String fileName;

    public Token(int toknum, String word, int fln, int offset, String fileName) {
        this.toknum = toknum;
        this.word = word;
        this.fln = fln;
        this.offset = offset;
        this.fileName = fileName;
    }

    public int getToknum() {
        return toknum;
    }

    public String getWord() {
        return word;
    }

    /** 1-based line number in the token's own file. */
    public int getFLN() {
        return fln;
    }

    public int getOffset() {
        return offset;
    }

    /** Absolute path of the token's file; one String instance per file (compare with ==). */
    public String getFileName() {
        return fileName;
    }

    /** True for whitespace runs and inline comments (code {@link CobolToken#SEPARATOR}). */
    public boolean isSeparator() {
        return toknum == CobolToken.SEPARATOR;
    }

    /** True for a reserved word (its code is an index into {@link CobolToken#tokDesc}). */
    public boolean isReserved() {
        return toknum >= CobolToken.FIRST_WORD_CODE && toknum < CobolToken.tokDesc.length;
    }

    /** Upper-case word, for case-insensitive comparisons. */
    public String getUpperWord() {
        return word.toUpperCase();
    }

    public boolean is(String upperWord) {
        return word.equalsIgnoreCase(upperWord);
    }

    @Override
    public String toString() {
        return word + "[" + toknum + "]@" + fln + ":" + offset;
    }
}
