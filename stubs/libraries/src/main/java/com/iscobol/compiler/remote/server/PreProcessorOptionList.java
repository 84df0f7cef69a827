// Stand-in for the remote compiler server's option-list element, written from the plug-in's
// callers (RemoteCompilerPreferencePage calls only getOptions()).
package com.iscobol.compiler.remote.server;

import java.util.List;

import org.w3c.dom.Element;

/** The {@code <optionList>} of a preprocessor: its options in document order. */
public class PreProcessorOptionList {
    private final Option[] options;

    public PreProcessorOptionList(Option[] options) {
        this.options = options == null ? new Option[0] : options.clone();
    }

    PreProcessorOptionList(Element e) {
        List<Element> l = Xml.children(e, "option");
        options = new Option[l.size()];
        for (int i = 0; i < options.length; i++)
            options[i] = new Option(l.get(i));
    }

    /** Never null. */
    public Option[] getOptions() {
        return options.clone();
    }
}
