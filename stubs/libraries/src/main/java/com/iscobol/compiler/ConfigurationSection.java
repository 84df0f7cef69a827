// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): the CONFIGURATION SECTION.
package com.iscobol.compiler;

/** The CONFIGURATION SECTION of the ENVIRONMENT DIVISION. */
public class ConfigurationSection {
    private final Token firstToken;
    Repository repository;

    public ConfigurationSection(Token firstToken) {
        this.firstToken = firstToken;
    }

    public Token getFirstToken() {
        return firstToken;
    }

    /** The REPOSITORY paragraph, or null. */
    public Repository getRepository() {
        return repository;
    }
}
