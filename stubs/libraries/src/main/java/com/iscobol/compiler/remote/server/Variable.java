// Stand-in for the remote compiler server's environment variable, written from the plug-in's
// callers (RemoteCompilerPreferencePage).
package com.iscobol.compiler.remote.server;

import org.w3c.dom.Element;

/** One {@code <variable name=".." value=".."/>}. */
public class Variable {
    private final String name;
    private final String value;

    public Variable(String name, String value) {
        this.name = name;
        this.value = value;
    }

    Variable(Element e) {
        this(e.getAttribute("name"), e.getAttribute("value"));
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
