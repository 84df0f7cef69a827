// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): list of FD/SD entries with a cursor.
package com.iscobol.compiler;

import java.util.ArrayList;
import java.util.List;

/** FD/SD entries in source order. getFirst() resets the cursor; getNext() advances it (null at the end). */
public class FileDescriptorList {
    private final List<FileDescriptor> items;
    private int cursor = -1;

    public FileDescriptorList(List<FileDescriptor> items) {
        this.items = new ArrayList<>(items);
    }

    public FileDescriptor getFirst() {
        cursor = 0;
        return cursor < items.size() ? items.get(cursor) : null;
    }

    public FileDescriptor getNext() {
        if (cursor + 1 >= items.size()) {
            cursor = items.size();
            return null;
        }
        return items.get(++cursor);
    }

    public int size() {
        return items.size();
    }

    public FileDescriptor get(int i) {
        return items.get(i);
    }
}
