// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): list of data items with a cursor.
package com.iscobol.compiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Data items in source order. getFirst() resets the cursor; getNext() advances it (null at the end). */
public class VariableDeclarationList {
    private final List<VariableDeclaration> items;
    private int cursor = -1;

    public VariableDeclarationList(List<VariableDeclaration> items) {
        this.items = new ArrayList<>(items);
    }

    public VariableDeclaration getFirst() {
        cursor = 0;
        return cursor < items.size() ? items.get(cursor) : null;
    }

    public VariableDeclaration getNext() {
        if (cursor + 1 >= items.size()) {
            cursor = items.size();
            return null;
        }
        return items.get(++cursor);
    }

    public int size() {
        return items.size();
    }

    public VariableDeclaration get(int i) {
        return items.get(i);
    }

    public List<VariableDeclaration> toList() {
        return Collections.unmodifiableList(items);
    }
}
