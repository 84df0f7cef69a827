// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): list of data items with a cursor.
package com.iscobol.compiler;

import java.util.List;

/** Data items in source order, walked with getFirst()/getNext(). */
public class VariableDeclarationList extends CursorList<VariableDeclaration> {
    public VariableDeclarationList(List<VariableDeclaration> items) {
        super(items);
    }
}
