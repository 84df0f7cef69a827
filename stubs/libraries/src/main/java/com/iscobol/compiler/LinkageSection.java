// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): the LINKAGE SECTION.
package com.iscobol.compiler;

/** The LINKAGE SECTION. */
public class LinkageSection extends DataSection {
    public LinkageSection(Token firstToken) {
        super(firstToken);
    }
}
