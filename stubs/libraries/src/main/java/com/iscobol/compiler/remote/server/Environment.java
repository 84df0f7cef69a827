// Stand-in for the remote compiler server's environment element, written from the plug-in's
// callers (RemoteCompilerPreferencePage calls getAppend() and getVariables()).
package com.iscobol.compiler.remote.server;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The {@code <environment append="true|false">} of a preprocessor. With append="true" the
 * preprocessor gets the server's own environment plus these variables (a listed variable
 * replaces one of the same name); otherwise it gets only these variables.
 */
public class Environment {
    private final boolean append;
    private final Variable[] variables;

    public Environment(boolean append, Variable[] variables) {
        this.append = append;
        this.variables = variables == null ? new Variable[0] : variables.clone();
    }

    Environment(Element e) {
        append = Boolean.parseBoolean(e.getAttribute("append").trim());
        List<Element> l = Xml.children(e, "variable");
        variables = new Variable[l.size()];
        for (int i = 0; i < variables.length; i++)
            variables[i] = new Variable(l.get(i));
    }

    public boolean getAppend() {
        return append;
    }

    /** Never null. */
    public Variable[] getVariables() {
        return variables.clone();
    }

    /** Applies this environment to a process environment map (see class comment). */
    public void applyTo(Map<String, String> env) {
        if (!append)
            env.clear();
        for (Variable v : variables) {
            if (v.getName() != null && v.getName().length() > 0)
                env.put(v.getName(), v.getValue() == null ? "" : v.getValue());
        }
    }
}
