// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): the ENVIRONMENT DIVISION.
package com.iscobol.compiler;

/** The ENVIRONMENT DIVISION. */
public class EnvironmentDivision {
    private final Token firstToken;
    ConfigurationSection configurationSection;

    public EnvironmentDivision(Token firstToken) {
        this.firstToken = firstToken;
    }

    public Token getFirstToken() {
        return firstToken;
    }

    /** The CONFIGURATION SECTION, or null when absent. */
    public ConfigurationSection getConfigurationSection() {
        return configurationSection;
    }
}
