// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): the SCREEN SECTION.
package com.iscobol.compiler;

/** The SCREEN SECTION. */
public class ScreenSection extends DataSection {
    public ScreenSection(Token firstToken) {
        super(firstToken);
    }
}
