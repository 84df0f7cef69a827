// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): a method of an OO class.
package com.iscobol.compiler;

/** A method (METHOD-ID ... END METHOD); a unit with its own data and procedure divisions. */
public class CobolMethod extends Pcc {
    private final String methodName;

    CobolMethod(Pcc owner, String methodName) {
        super(owner);
        this.methodName = methodName;
    }

    /** Method name as written (quotes of a literal name removed). */
    public String getMethodName() {
        return methodName;
    }
}
