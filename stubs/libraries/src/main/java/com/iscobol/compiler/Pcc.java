// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): the analyzer/compiler entry points and the compiled unit.
package com.iscobol.compiler;

import com.veryant.obvivex.compiler.CompilerSettings;
import com.veryant.obvivex.compiler.lookup.Lookup;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * A compiled unit. {@link #analyze} and {@link #run} return the root unit of a source file: a
 * program, or a class whose FACTORY and OBJECT parts ({@link ClassPart}) and methods
 * ({@link CobolMethod}) are units too. The root also carries what belongs to the whole
 * compilation: the diagnostics, the tokens after COPY expansion and the COPY files read.
 *
 * <p>Source format: -sa (ANSI fixed), -st (terminal), -sf (free) or -smat (mixed); with none of them
 * the source is read as ANSI fixed, the format new programs are created in. COPY names are resolved
 * through the {@link FileFinder}, then in the -sp= directories, then in the directory of the file
 * holding the COPY statement, trying the name as written and with each -ce= extension (default cpy,
 * cbl).</p>
 */
public class Pcc {
    private static int unitCounter;

    private static final Pattern DECIMAL_COMMA =
        Pattern.compile("DECIMAL-POINT\\s+(IS\\s+)?COMMA", Pattern.CASE_INSENSITIVE);

    private final Pcc owner;
    private final int unitNumber;

    // Whole compilation (root only).
    Errors errors;
    final TokenManager tokenManager;
    final Vector copyFiles;
    String sourceFileName;
    OptionList options;
    CompilerSettings settings;
    final List<Pcc> otherPrograms = new ArrayList<>();
    boolean isClass;
    ClassPart factoryPart;
    ClassPart objectPart;
    String inheritsClass;
    String[] implementsClass;

    // This unit.
    Token idToken;
    Token firstToken;
    Token lastToken;
    EnvironmentDivision environmentDivision;
    Repository repository;
    DataDivision dataDivision;
    ProcedureDivision procedureDivision;
    final List<Entry> entries = new ArrayList<>();
    final Scope scope = new Scope();

    /** Names a unit declares and the references it makes, used by the analyzer. */
    static final class Scope {
        final Map<String, List<VariableDeclaration>> dataNames = new HashMap<>();
        final List<VariableDeclaration> allItems = new ArrayList<>();
        final Set<String> fileNames = new HashSet<>();
        final Set<String> otherNames = new HashSet<>();
        final Set<String> paragraphNames = new HashSet<>();
        /** Procedure references: token and whether it stands where a procedure name is expected. */
        final List<Token> refs = new ArrayList<>();
        final List<Boolean> refIsProcedure = new ArrayList<>();
        /** Data references outside the PROCEDURE DIVISION: they mark items used, never report. */
        final List<Token> softRefs = new ArrayList<>();

        void declare(VariableDeclaration v) {
            allItems.add(v);
            if (!v.isFiller())
                dataNames.computeIfAbsent(v.getName().toUpperCase(Locale.ROOT), k -> new ArrayList<>()).add(v);
        }
    }

    Pcc(Pcc owner) {
        this.owner = owner;
        this.unitNumber = ++unitCounter;
        if (owner == null) {
            tokenManager = new TokenManager();
            copyFiles = new Vector();
        } else {
            tokenManager = null;
            copyFiles = null;
        }
    }

    /** Clears the static counters (unit numbering) before a new compilation. */
    public static synchronized void resetAllCounters() {
        unitCounter = 0;
    }

    /**
     * Analyzes a source without generating code. The error collector is created from
     * {@code errorClass} (a subclass of {@link Errors} with a public no-argument constructor).
     * The text is read from {@code src} when it is not null, else from {@code file}.
     * Returns null when the source cannot be read.
     */
    public static Pcc analyze(String file, OptionList ol, Class errorClass, Reader src, FileFinder ff) {
        Errors errs;
        try {
            errs = errorClass != null ? (Errors) errorClass.getDeclaredConstructor().newInstance() : new Errors();
        } catch (ReflectiveOperationException | ClassCastException e) {
            errs = new Errors();
        }
        try {
            return compile(file, ol, errs, src, ff, false);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Analyzes a source and, when it has no errors (types 3 and 4) and {@code generateCode} is true,
     * generates {@code outDir/<getClassName()>.java} through {@link CodeGenerator}. The Java compiler
     * is not run here ({@code javac} is accepted and not used). Throws when there are errors; the
     * exception carries the unit and its diagnostics.
     */
    public static Pcc run(String file, String outDir, OptionList ol, String javac, Errors errs, Reader src,
            boolean generateCode, FileFinder ff) throws ErrorInCompilationException {
        if (errs == null)
            errs = new Errors();
        Pcc pcc;
        try {
            pcc = compile(file, ol, errs, src, ff, true);
        } catch (IOException e) {
            pcc = new Pcc(null);
            pcc.errors = errs;
            pcc.options = ol;
            pcc.sourceFileName = absolute(file);
            errs.print(Errors.CANNOT_READ_SOURCE, 4, 0, 0, e.getMessage(), e, pcc.sourceFileName);
            throw new ErrorInCompilationException(pcc, "Cannot read " + file);
        }
        if (generateCode && !hasErrors(errs)) {
            try {
                CodeGenerator.generate(pcc, outDir, ol, errs);
            } catch (Exception e) {
                errs.print(Errors.CODE_GENERATION_FAILED, 4, 0, 0, String.valueOf(e.getMessage()), e,
                        pcc.getSourceFileName());
            }
        }
        if (hasErrors(errs))
            throw new ErrorInCompilationException(pcc, "Errors in " + file);
        return pcc;
    }

    private static boolean hasErrors(Errors errs) {
        return errs.getErrorCount(3) + errs.getErrorCount(4) > 0;
    }

    private static String absolute(String file) {
        return new File(file == null ? "" : file).getAbsolutePath().intern();
    }

    private static Pcc compile(String file, OptionList ol, Errors errs, Reader src, FileFinder ff,
            boolean reportUnused) throws IOException {
        if (ol == null)
            ol = new OptionList(new String[0]);
        CompilerSettings settings = Lookup.getDefault().lookup(CompilerSettings.class);
        if (settings == null || settings.getOptionList() != ol)
            settings = CompilerSettings.lenient(ol);
        String path = absolute(file);
        String text = src != null ? readAll(src) : readFile(new File(path));

        Pcc root = new Pcc(null);
        root.errors = errs;
        root.options = ol;
        root.settings = settings;
        root.sourceFileName = path;
        char dp = DECIMAL_COMMA.matcher(text).find() ? ',' : '.';
        SourceLoader loader = new SourceLoader(root, ff, dp);
        root.tokenManager.tokenList().addAll(loader.load(path, text, settings.getSourceFormat()));
        try {
            new Analyzer(root).analyze();
        } catch (RuntimeException e) {
            // Keep the partial model; a compile must not go on with it.
            errs.print(Errors.ANALYSIS_INCOMPLETE, reportUnused ? 4 : 1, 0, 0, String.valueOf(e), e, path);
        }
        if (reportUnused)
            root.reportUnused();
        return root;
    }

    static String readAll(Reader r) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        while ((n = r.read(buf)) > 0)
            sb.append(buf, 0, n);
        return sb.toString();
    }

    static String readFile(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), Charset.defaultCharset());
    }

    /** Warning #108 for every named data item of the main file that is never used. */
    private void reportUnused() {
        for (Pcc u : allUnits())
            for (VariableDeclaration v : u.scope.allItems) {
                Token t = v.getNameToken();
                if (!v.isUsed() && !v.isFiller() && !v.isExternal() && v.getLevel() > 0
                        && t.getFileName() == sourceFileName)
                    errors.print(Errors.UNUSED_DATA_ITEM, 2, t.getFLN(), t.getOffset(), v.getName(), null,
                            t.getFileName());
            }
    }

    /** This unit and every unit inside it (parts, methods, nested programs). */
    List<Pcc> allUnits() {
        List<Pcc> out = new ArrayList<>();
        out.add(this);
        for (ClassPart p : new ClassPart[] { factoryPart, objectPart })
            if (p != null) {
                out.add(p);
                Collections.addAll(out, p.getAllMethods());
            }
        for (Pcc o : otherPrograms)
            out.addAll(o.allUnits());
        return out;
    }

    Pcc root() {
        Pcc p = this;
        while (p.owner != null)
            p = p.owner;
        return p;
    }

    /** The unit this one belongs to (class part or class for methods and parts), or null. */
    public Pcc getOwner() {
        return owner;
    }

    // ---- whole compilation ----

    /** The error collector given to {@link #run} or created by {@link #analyze}. */
    public Errors getErrors() {
        return root().errors;
    }

    public TokenManager getTokenManager() {
        return root().tokenManager;
    }

    /**
     * COPY files read, in nesting order: each element is a String[3] {COPY file path, 1-based line
     * of the COPY statement, path of the file holding the statement}.
     */
    public Vector getCopyFilesNames() {
        return root().copyFiles;
    }

    /** Every token of the source after COPY expansion, in order, without separators and comments. */
    public List<Token> getAllTokens() {
        return root().tokenManager.getAllTokens();
    }

    /** Absolute path of the main source file. */
    public String getSourceFileName() {
        return root().sourceFileName;
    }

    public OptionList getOptionList() {
        return root().options;
    }

    /**
     * Java class name from PROGRAM-ID or CLASS-ID (HELLO-WORLD gives HELLO_WORLD), or from the file
     * name when there is none.
     */
    public String getClassName() {
        Pcc r = root();
        String name = r.idToken != null ? stripQuotes(r.idToken.getWord()) : null;
        if (name == null || name.isEmpty()) {
            name = new File(r.sourceFileName == null ? "PROGRAM" : r.sourceFileName).getName();
            int dot = name.lastIndexOf('.');
            if (dot > 0)
                name = name.substring(0, dot);
        }
        return toJavaIdentifier(name);
    }

    /** The generated class is in the default package, so this equals {@link #getClassName()}. */
    public String getFullClassName() {
        return getClassName();
    }

    /** PROGRAM-ID / CLASS-ID as written (quotes removed), or null. */
    public String getProgramId() {
        Pcc r = root();
        return r.idToken != null ? stripQuotes(r.idToken.getWord()) : null;
    }

    /** Java class a COBOL class INHERITS from, or null. */
    public String getInheritsClass() {
        return root().inheritsClass;
    }

    /** Java interfaces a COBOL class IMPLEMENTS, or null. */
    public String[] getImplementsClass() {
        String[] i = root().implementsClass;
        return i == null ? null : i.clone();
    }

    /** The procedural program (this root), or null for a class source and for class units. */
    public Pcc getCobolProgram() {
        return owner == null && !isClass ? this : null;
    }

    public ClassPart getFactoryPart() {
        return owner == null ? factoryPart : null;
    }

    public ClassPart getObjectPart() {
        return owner == null ? objectPart : null;
    }

    /** Further programs of the source (nested or following the first one). */
    public List<Pcc> getOtherPrograms() {
        return Collections.unmodifiableList(otherPrograms);
    }

    // ---- this unit ----

    public Token getFirstToken() {
        return firstToken;
    }

    /** Last token of the unit; null when the unit is incomplete (a method or part without its END marker). */
    public Token getLastToken() {
        return lastToken;
    }

    public EnvironmentDivision getEnvironmentDivision() {
        return environmentDivision;
    }

    /** The REPOSITORY of this unit or of the class it belongs to, or null. */
    public Repository getRepository() {
        for (Pcc p = this; p != null; p = p.owner)
            if (p.repository != null)
                return p.repository;
        return null;
    }

    public ProcedureDivision getProcedureDivision() {
        return procedureDivision;
    }

    /** ENTRY points in source order; never null. */
    public Entry[] getEntryPoints() {
        return entries.toArray(new Entry[0]);
    }

    public DataDivision getDataDivision() {
        return dataDivision;
    }

    /** Sequence number of the unit in this compilation (1 for the root). */
    public int getUnitNumber() {
        return unitNumber;
    }

    /** Data items declared in this unit with this name (any case); empty when none. */
    public List<VariableDeclaration> findData(String name) {
        List<VariableDeclaration> l = scope.dataNames.get(name.toUpperCase(Locale.ROOT));
        return l == null ? Collections.emptyList() : Collections.unmodifiableList(l);
    }

    /** All data items declared in this unit, in source order. */
    public List<VariableDeclaration> getAllDataItems() {
        return Collections.unmodifiableList(scope.allItems);
    }

    static String stripQuotes(String w) {
        if (w.length() >= 2 && (w.charAt(0) == '"' || w.charAt(0) == '\'') && w.charAt(w.length() - 1) == w.charAt(0))
            return w.substring(1, w.length() - 1);
        return w;
    }

    private static final Set<String> JAVA_KEYWORDS = new HashSet<>(java.util.Arrays.asList(("abstract assert "
        + "boolean break byte case catch char class const continue default do double else enum extends final "
        + "finally float for goto if implements import instanceof int interface long native new package private "
        + "protected public return short static strictfp super switch synchronized this throw throws transient "
        + "try void volatile while true false null var record yield").split(" ")));

    /** Turns a COBOL name into a Java identifier: '-' and other invalid characters become '_'. */
    static String toJavaIdentifier(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        if (sb.length() > 0 && !Character.isJavaIdentifierStart(sb.charAt(0)))
            sb.insert(0, '_');
        String s = sb.length() == 0 ? "PROGRAM" : sb.toString();
        if (JAVA_KEYWORDS.contains(s))
            s = s + "_";
        return s;
    }
}
