// Stand-in for the outside compiler settings API (com.veryant.obvivex.compiler): validated effective compiler options.
package com.veryant.obvivex.compiler;

import com.iscobol.compiler.OptionList;
import com.iscobol.compiler.PreProcessor;
import com.iscobol.rts.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The effective compiler options, checked for conflicts. The compiler reads them back from the
 * default {@link com.veryant.obvivex.compiler.lookup.Lookup}.
 *
 * <p>Defaults: with no source-format option the format is ANSI fixed (-sa), the format new
 * programs are written in and the one the default option sets select. With no -ce= the COPY
 * extensions tried are none (the name as written), then cpy and cbl. The Config properties
 * {@code compiler.copypath} and {@code compiler.copyext} add directories and extensions.</p>
 */
public class CompilerSettings {
    private static final String[] FORMAT_OPTIONS = { "-sa", "-st", "-sf", "-smat" };

    private final OptionList options;
    private final int sourceFormat;
    private final List<String> copyPath;
    private final List<String> copyExtensions;

    public CompilerSettings(OptionList options) throws CompilerSettingsException {
        this(options, true);
    }

    private CompilerSettings(OptionList options, boolean validate) throws CompilerSettingsException {
        this.options = options;
        List<String> formats = new ArrayList<>();
        for (String f : FORMAT_OPTIONS)
            if (options.getOption(f) != null)
                formats.add(f);
        if (validate && formats.size() > 1)
            throw new CompilerSettingsException("Conflicting source format options: " + String.join(" ", formats));
        String ce = options.getOption("-ce=");
        sourceFormat = formats.isEmpty() ? PreProcessor.ANSI
                : java.util.Arrays.asList(FORMAT_OPTIONS).indexOf(formats.get(0)) + 1;

        List<String> path = new ArrayList<>(split(options.getOption("-sp=")));
        path.addAll(split(Config.getProperty("compiler.copypath")));
        copyPath = Collections.unmodifiableList(path);

        List<String> ext = new ArrayList<>();
        ext.add("");
        List<String> given = split(ce);
        if (given.isEmpty()) {
            given = new ArrayList<>();
            given.add("cpy");
            given.add("cbl");
        }
        given.addAll(split(Config.getProperty("compiler.copyext")));
        for (String e : given)
            ext.add(e.startsWith(".") ? e : "." + e);
        copyExtensions = Collections.unmodifiableList(ext);
    }

    /** Settings for options that were not validated (used when none were registered); never throws. */
    public static CompilerSettings lenient(OptionList options) {
        try {
            return new CompilerSettings(options, false);
        } catch (CompilerSettingsException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        if (list == null)
            return out;
        for (String s : list.split(File.pathSeparator.equals(";") ? ";" : "[:;]")) {
            s = s.trim();
            if (!s.isEmpty())
                out.add(s);
        }
        return out;
    }

    public OptionList getOptionList() {
        return options;
    }

    /** 1 ANSI, 2 terminal, 3 free, 4 mixed; see {@link PreProcessor}. */
    public int getSourceFormat() {
        return sourceFormat;
    }

    /** Directories searched for COPY files, in order. */
    public List<String> getCopyPath() {
        return copyPath;
    }

    /** Extensions tried for COPY names, with the leading dot; the first is "" (the name as written). */
    public List<String> getCopyExtensions() {
        return copyExtensions;
    }

    public boolean isDebug() {
        return options.getOption("-d") != null;
    }

    public boolean isWarnUnused() {
        for (java.util.Enumeration e = options.getAllKeys(); e.hasMoreElements();)
            if (e.nextElement().toString().startsWith("-wu"))
                return true;
        return false;
    }
}
