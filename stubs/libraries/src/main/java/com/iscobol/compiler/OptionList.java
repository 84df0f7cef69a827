// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): compiler command-line options and their metadata.
package com.iscobol.compiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsed compiler options. An option that takes a value is written {@code -key=value} and its key
 * ends with '=' ({@code -sp=}); a flag is written {@code -key}. {@link #getOption} returns the value,
 * "" for a flag that is present, null when absent. Arguments that are not options (file names) are
 * kept apart and never show up as keys. Unknown options are kept as given.
 */
public class OptionList {
    /** key, has value, value is a directory, value is a path list, description. */
    private static final Object[][] OPTIONS = {
        { "-sa", false, false, false, "ANSI fixed source format (indicator in column 7, code in columns 8-72)" },
        { "-st", false, false, false, "Terminal source format (indicator in column 1)" },
        { "-sf", false, false, false, "Free source format" },
        { "-smat", false, false, false, "Mixed ANSI/terminal source format, chosen line by line" },
        { "-sp=", true, false, true, "Search path for COPY files (directories separated by the path separator)" },
        { "-ce=", true, false, false, "Extensions tried for COPY files (separated by the path separator; default cpy, cbl)" },
        { "-od=", true, true, false, "Output directory for the generated files" },
        { "-lo=", true, true, false, "Output directory for the listing file" },
        { "-lf", false, false, false, "Write a listing file" },
        { "-eo=", true, true, false, "Output directory for the error file" },
        { "-efo=", true, true, false, "Output directory for the error file of the external preprocessor" },
        { "-ef", false, false, false, "Write an error file" },
        { "-d", false, false, false, "Compile for debugging" },
        { "-dx", false, false, false, "Extended debugging information (jump to line)" },
        { "-g", false, false, false, "Generate Java debugging information" },
        { "-jj", false, false, false, "Keep the generated Java source" },
        { "-jc", false, false, false, "Compile the generated Java source" },
        { "-jo=", true, false, false, "Options passed to the Java compiler" },
        { "-ze", false, false, false, "Leave the generated Java source uncompiled when errors are found" },
        { "-wu", false, false, false, "Warn about data items that are never used" },
        { "-cv", false, false, false, "Check the contents of numeric items at run time" },
        { "-help", false, false, false, "Print the list of options" },
        { "-helpx", false, false, false, "Print the list of extended options" },
        { "-v", false, false, false, "Print the compiler version" },
    };

    private final Map<String, String> options = new LinkedHashMap<>();
    private final List<String> arguments = new ArrayList<>();

    public OptionList(String[] args) {
        if (args == null)
            return;
        for (String a : args) {
            if (a == null || a.isEmpty())
                continue;
            if (!a.startsWith("-") || a.length() == 1) {
                arguments.add(a);
                continue;
            }
            int eq = a.indexOf('=');
            if (eq > 0)
                options.put(a.substring(0, eq + 1), a.substring(eq + 1));
            else
                options.put(a, "");
        }
    }

    /** Value of the option, "" for a flag that is present, null when absent. */
    public String getOption(String key) {
        return options.get(key);
    }

    /** The keys present, in the order given. */
    public Enumeration getAllKeys() {
        return Collections.enumeration(new ArrayList<>(options.keySet()));
    }

    /** Arguments that are not options, such as the source file name. */
    public List<String> getArguments() {
        return Collections.unmodifiableList(arguments);
    }

    /**
     * All known option keys. {@code sorted} = true gives them in alphabetical order, false in table
     * order; in both cases -help, -helpx and -v come last.
     */
    public static Enumeration getAllOptionKeys(boolean sorted) {
        List<String> keys = new ArrayList<>();
        List<String> last = new ArrayList<>();
        for (Object[] o : OPTIONS) {
            String k = (String) o[0];
            if (k.equals("-help") || k.equals("-helpx") || k.equals("-v"))
                last.add(k);
            else
                keys.add(k);
        }
        if (sorted)
            Collections.sort(keys);
        keys.addAll(last);
        return Collections.enumeration(keys);
    }

    public static int getAllOptionCount() {
        return OPTIONS.length;
    }

    public static boolean hasValue(String key) {
        Object[] o = find(key);
        return o != null ? (Boolean) o[1] : key != null && key.endsWith("=");
    }

    public static boolean valueIsDirectory(String key) {
        Object[] o = find(key);
        return o != null && (Boolean) o[2];
    }

    public static boolean valueIsPath(String key) {
        Object[] o = find(key);
        return o != null && (Boolean) o[3];
    }

    public static String getOptionDesc(String key) {
        Object[] o = find(key);
        return o != null ? (String) o[4] : "";
    }

    private static Object[] find(String key) {
        for (Object[] o : OPTIONS)
            if (o[0].equals(key))
                return o;
        return null;
    }
}
