// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): list of FD/SD entries with a cursor.
package com.iscobol.compiler;

import java.util.List;

/** FD/SD entries in source order, walked with getFirst()/getNext(). */
public class FileDescriptorList extends CursorList<FileDescriptor> {
    public FileDescriptorList(List<FileDescriptor> items) {
        super(items);
    }
}
