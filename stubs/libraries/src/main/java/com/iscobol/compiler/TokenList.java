// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): tokens of one line with a cursor.
package com.iscobol.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * The tokens of one line, separators included, with one cursor. getFirst/getNext/getLast/
 * getPrevious skip separators; the *WithSep variants do not. The cursor only moves when a token
 * is returned, so stepping past either end returns null and leaves the cursor where it was.
 */
public class TokenList {
    private final List<Token> tokens = new ArrayList<>();
    private int cursor = -1;

    public void add(Token tk) {
        tokens.add(tk);
    }

    public int size() {
        return tokens.size();
    }

    public Token get(int i) {
        return tokens.get(i);
    }

    public List<Token> getTokens() {
        return tokens;
    }

    public Token getFirstWithSep() {
        if (tokens.isEmpty())
            return null;
        cursor = 0;
        return tokens.get(0);
    }

    public Token getNextWithSep() {
        if (cursor + 1 >= tokens.size())
            return null;
        cursor++;
        return tokens.get(cursor);
    }

    public Token getFirst() {
        return moveTo(nextNonSep(-1));
    }

    public Token getNext() {
        return moveTo(nextNonSep(cursor));
    }

    public Token getLast() {
        return moveTo(prevNonSep(tokens.size()));
    }

    public Token getPrevious() {
        return moveTo(prevNonSep(cursor));
    }

    private Token moveTo(int i) {
        if (i < 0)
            return null;
        cursor = i;
        return tokens.get(i);
    }

    private int nextNonSep(int from) {
        for (int i = from + 1; i < tokens.size(); i++)
            if (!tokens.get(i).isSeparator())
                return i;
        return -1;
    }

    private int prevNonSep(int from) {
        for (int i = Math.min(from, tokens.size()) - 1; i >= 0; i--)
            if (!tokens.get(i).isSeparator())
                return i;
        return -1;
    }
}
