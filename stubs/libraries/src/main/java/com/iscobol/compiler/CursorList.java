// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): the list-with-a-cursor shape
// shared by the FD and data item lists.
package com.iscobol.compiler;

import java.util.ArrayList;
import java.util.List;

/** Items in source order. getFirst() resets the cursor; getNext() advances it (null at the end). */
public class CursorList<T> {
    private final List<T> items;
    private int cursor = -1;

    public CursorList(List<T> items) {
        this.items = new ArrayList<>(items);
    }

    public T getFirst() {
        cursor = 0;
        return cursor < items.size() ? items.get(cursor) : null;
    }

    public T getNext() {
        if (cursor + 1 >= items.size()) {
            cursor = items.size();
            return null;
        }
        return items.get(++cursor);
    }

    public int size() {
        return items.size();
    }

    public T get(int i) {
        return items.get(i);
    }
}
