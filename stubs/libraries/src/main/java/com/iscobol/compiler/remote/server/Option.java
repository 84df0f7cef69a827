// Stand-in for the remote compiler server's preprocessor option, written from the plug-in's
// callers (RemoteCompilerPreferencePage).
package com.iscobol.compiler.remote.server;

import org.w3c.dom.Element;

/**
 * One {@code <option if="...">text</option>}. The text may hold several command-line words
 * and the macros ${inputfile}, ${outputfile}, ${errorfile}, ${listfile}.
 *
 * <p>The {@code if} condition: absent or empty means always; "listing" means only when the client
 * asked for a listing file; "error" means only when the client asked for an error file (both
 * compared without case). Any other value is treated as always, as the preference page shows it.
 */
public class Option {
    private final String value;
    private final String ifCondition;

    public Option(String value, String ifCondition) {
        this.value = value;
        this.ifCondition = ifCondition;
    }

    Option(Element e) {
        this(e.getTextContent(), Xml.attr(e, "if"));
    }

    /** The element text. */
    public String getValue() {
        return value;
    }

    /** The {@code if} attribute, or null when absent. */
    public String getIf() {
        return ifCondition;
    }

    /** Whether the option is used for a request with these flags (see class comment). */
    public boolean appliesTo(boolean errorFileRequested, boolean listingFileRequested) {
        if (ifCondition == null || ifCondition.trim().length() == 0)
            return true;
        String c = ifCondition.trim();
        if (c.equalsIgnoreCase("listing"))
            return listingFileRequested;
        if (c.equalsIgnoreCase("error"))
            return errorFileRequested;
        return true;
    }
}
