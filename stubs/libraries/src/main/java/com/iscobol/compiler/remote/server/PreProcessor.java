// Stand-in for the remote compiler server's preprocessor definition, written from the plug-in's
// callers (RemoteCompilerPreferencePage).
package com.iscobol.compiler.remote.server;

import java.io.File;

import org.w3c.dom.Element;

/**
 * One {@code <preProcessor name executable outputFileExt listFileExt errorFileExt>} with its
 * optional {@code <optionList>} and {@code <environment>}. Absent or empty attributes read as
 * null (the name reads as "").
 */
public class PreProcessor {
    private final String name;
    private final File executable;
    private final String outputFileExt;
    private final String listFileExt;
    private final String errorFileExt;
    private final PreProcessorOptionList optionList;
    private final Environment environment;

    public PreProcessor(Element e) {
        String n = Xml.attr(e, "name");
        name = n == null ? "" : n;
        String exe = Xml.attr(e, "executable");
        executable = exe == null ? null : new File(exe);
        outputFileExt = Xml.attr(e, "outputFileExt");
        listFileExt = Xml.attr(e, "listFileExt");
        errorFileExt = Xml.attr(e, "errorFileExt");
        Element ol = Xml.child(e, "optionList");
        optionList = ol == null ? null : new PreProcessorOptionList(ol);
        Element env = Xml.child(e, "environment");
        environment = env == null ? null : new Environment(env);
    }

    public String getName() { return name; }
    /** The executable, or null when the attribute is empty. */
    public File getExecutable() { return executable; }
    public String getOutputFileExtension() { return outputFileExt; }
    public String getListingFileExtension() { return listFileExt; }
    public String getErrorFileExtension() { return errorFileExt; }
    /** Null when the element has no {@code <optionList>}. */
    public PreProcessorOptionList getOptionList() { return optionList; }
    /** Null when the element has no {@code <environment>}. */
    public Environment getEnvironment() { return environment; }
}
