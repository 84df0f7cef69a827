// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): the WORKING-STORAGE SECTION.
package com.iscobol.compiler;

/** The WORKING-STORAGE SECTION. */
public class WorkingStorageSection extends DataSection {
    public WorkingStorageSection(Token firstToken) {
        super(firstToken);
    }
}
