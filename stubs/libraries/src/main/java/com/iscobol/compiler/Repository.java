// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): the REPOSITORY paragraph (class and interface entries).
package com.iscobol.compiler;

import java.util.ArrayList;
import java.util.List;

/** The REPOSITORY paragraph: CLASS/INTERFACE entries, each with its COBOL name and Java type name. */
public class Repository {
    private final List<VariableDeclaration> classes = new ArrayList<>();
    boolean allIntrinsicFunctions;

    /** Entries as data items of level 0: getName() is the COBOL name, getTypeName() the Java class. */
    public VariableDeclarationList getAllClasses() {
        return new VariableDeclarationList(classes);
    }

    /** Java class name for a COBOL class name (any case), or null. */
    public String getJavaName(String cobolName) {
        for (VariableDeclaration v : classes)
            if (v.getName().equalsIgnoreCase(cobolName))
                return v.getTypeName();
        return null;
    }

    void addClass(VariableDeclaration v) {
        classes.add(v);
    }
}
