// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): the FACTORY or OBJECT part of an OO class.
package com.iscobol.compiler;

import java.util.ArrayList;
import java.util.List;

/** The FACTORY or OBJECT part of a class: its own data division and its methods. */
public class ClassPart extends Pcc {
    private final boolean factory;
    private final List<CobolMethod> methods = new ArrayList<>();

    ClassPart(Pcc owner, boolean factory) {
        super(owner);
        this.factory = factory;
    }

    /** True for FACTORY, false for OBJECT. */
    public boolean isFactory() {
        return factory;
    }

    public CobolMethod[] getAllMethods() {
        return methods.toArray(new CobolMethod[0]);
    }

    void addMethod(CobolMethod m) {
        methods.add(m);
    }
}
