// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): builds the program model from the tokens and reports diagnostics.
package com.iscobol.compiler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A structural parser over the expanded token list. It recognises divisions, sections,
 * paragraphs, data description entries, FD/SD entries, SELECT and REPOSITORY entries, ENTRY
 * statements and the class/factory/object/method structure; statements themselves are only scanned
 * for the names they reference. After a unit is parsed every name referenced in its PROCEDURE
 * DIVISION is looked up: data items found are marked used, unknown names are reported.
 */
final class Analyzer {
    private static final Set<String> ID_PARAGRAPHS = new HashSet<>(Arrays.asList(
        "AUTHOR", "INSTALLATION", "DATE-WRITTEN", "DATE-COMPILED", "SECURITY", "REMARKS"));
    private static final Set<String> DATA_SECTIONS = new HashSet<>(Arrays.asList(
        "WORKING-STORAGE", "LOCAL-STORAGE", "LINKAGE", "SCREEN", "FILE", "REPORT", "COMMUNICATION"));
    private static final Set<String> USAGES = new HashSet<>(Arrays.asList(
        "COMP", "COMP-1", "COMP-2", "COMP-3", "COMP-4", "COMP-5", "COMP-6", "COMP-N", "COMP-X",
        "COMPUTATIONAL", "COMPUTATIONAL-1", "COMPUTATIONAL-2", "COMPUTATIONAL-3", "COMPUTATIONAL-4",
        "COMPUTATIONAL-5", "COMPUTATIONAL-6", "COMPUTATIONAL-N", "COMPUTATIONAL-X", "BINARY", "BINARY-CHAR",
        "BINARY-SHORT", "BINARY-LONG", "BINARY-DOUBLE", "PACKED-DECIMAL", "DISPLAY", "INDEX", "POINTER",
        "PROCEDURE-POINTER", "PROGRAM-POINTER", "FLOAT", "FLOAT-SHORT", "FLOAT-LONG", "DOUBLE", "NATIONAL",
        "SIGNED-INT", "SIGNED-SHORT", "SIGNED-LONG", "UNSIGNED-INT", "UNSIGNED-SHORT", "UNSIGNED-LONG", "BIT",
        "BOOLEAN", "HANDLE", "OBJECT", "OBJECT-REFERENCE"));
    private static final Set<String> GUI_WORDS = new HashSet<>(Arrays.asList(GuiWords.guiWords));

    private final Pcc root;
    private final List<Token> t;
    private final int n;
    private final Errors errors;

    Analyzer(Pcc root) {
        this.root = root;
        this.t = root.tokenManager.tokenList();
        this.n = t.size();
        this.errors = root.errors;
    }

    void analyze() {
        if (n == 0)
            return;
        int i = 0;
        if (isClassStart(i)) {
            root.isClass = true;
            i = parseClass(root, i);
        } else {
            i = parseProgram(root, i);
        }
        // Programs following the first one (after its END PROGRAM).
        while (i < n) {
            Pcc other = new Pcc(root);
            root.otherPrograms.add(other);
            int next = parseProgram(other, i);
            i = next > i ? next : skipSentence(i);
        }
        for (Pcc u : root.allUnits())
            resolve(u);
    }

    // ------------------------------------------------------------------ token helpers

    private Token tok(int i) {
        return i >= 0 && i < n ? t.get(i) : null;
    }

    private boolean w(int i, String word) {
        Token k = tok(i);
        return k != null && k.getToknum() != CobolToken.ALPHANUMERIC_LITERAL && k.getWord().equalsIgnoreCase(word);
    }

    private String up(int i) {
        Token k = tok(i);
        return k == null ? "" : k.getWord().toUpperCase(Locale.ROOT);
    }

    private boolean period(int i) {
        Token k = tok(i);
        return k != null && k.getToknum() == CobolToken.PERIOD;
    }

    private boolean sentenceStart(int i) {
        return i == 0 || period(i - 1);
    }

    /** Index after the period that ends the sentence containing i. */
    private int skipSentence(int i) {
        while (i < n && !period(i))
            i++;
        return Math.min(n, i + 1);
    }

    private boolean isUserWord(int i) {
        Token k = tok(i);
        return k != null && k.getToknum() == CobolToken.USER_WORD && !GUI_WORDS.contains(up(i));
    }

    private boolean isLiteral(int i) {
        Token k = tok(i);
        return k != null && (k.getToknum() == CobolToken.ALPHANUMERIC_LITERAL || k.getToknum() == CobolToken.INTEGER_LITERAL
                || k.getToknum() == CobolToken.NUMERIC_LITERAL || CobolToken.isFigurative(k.getToknum()));
    }

    private int levelAt(int i) {
        Token k = tok(i);
        if (k == null || k.getToknum() != CobolToken.INTEGER_LITERAL || k.getWord().length() > 2)
            return 0;
        int l = Integer.parseInt(k.getWord());
        return (l >= 1 && l <= 49) || l == 66 || l == 77 || l == 78 || l == 88 ? l : 0;
    }

    private boolean divisionHeader(int i, String name) {
        return w(i, name) && w(i + 1, "DIVISION");
    }

    private boolean anyDivisionHeader(int i) {
        return w(i + 1, "DIVISION") && (w(i, "IDENTIFICATION") || w(i, "ID") || w(i, "ENVIRONMENT")
                || w(i, "DATA") || w(i, "PROCEDURE"));
    }

    private boolean isEndOf(int i, String kind) {
        return w(i, "END") && w(i + 1, kind);
    }

    /** Start of another unit, or the END marker of one. */
    private boolean atUnitBoundary(int i) {
        if (w(i, "END") && (w(i + 1, "PROGRAM") || w(i + 1, "METHOD") || w(i + 1, "FACTORY")
                || w(i + 1, "OBJECT") || w(i + 1, "CLASS") || w(i + 1, "FUNCTION")))
            return true;
        if ((w(i, "IDENTIFICATION") || w(i, "ID")) && w(i + 1, "DIVISION"))
            return true;
        if (w(i, "PROGRAM-ID") || w(i, "CLASS-ID") || w(i, "METHOD-ID"))
            return true;
        return (w(i, "FACTORY") || w(i, "OBJECT")) && period(i + 1) && sentenceStart(i);
    }

    private boolean isClassStart(int i) {
        if ((w(i, "IDENTIFICATION") || w(i, "ID")) && w(i + 1, "DIVISION"))
            i = skipSentence(i);
        return w(i, "CLASS-ID");
    }

    private void error(int num, Token at, String text) {
        if (at == null)
            at = t.get(n - 1);
        errors.print(num, 4, at.getFLN(), at.getOffset(), text, null, at.getFileName());
    }

    /** Last token in [from, to) that is in {@code file}, or null. */
    private Token lastIn(int from, int to, String file) {
        for (int k = Math.min(to, n) - 1; k >= from && k >= 0; k--)
            if (t.get(k).getFileName() == file)
                return t.get(k);
        return null;
    }

    // ------------------------------------------------------------------ units

    private int skipIdentificationHeader(int i) {
        if ((w(i, "IDENTIFICATION") || w(i, "ID")) && w(i + 1, "DIVISION"))
            return skipSentence(i);
        return i;
    }

    /** Skips AUTHOR, INSTALLATION ... paragraphs and their free-form comment entries. */
    private int skipIdParagraphs(int i) {
        while (i < n && ID_PARAGRAPHS.contains(up(i))) {
            i++;
            while (i < n && !(sentenceStart(i) && (ID_PARAGRAPHS.contains(up(i)) || anyDivisionHeader(i)
                    || atUnitBoundary(i))))
                i++;
        }
        return i;
    }

    private int parseProgram(Pcc unit, int i) {
        unit.firstToken = tok(i);
        int start = i;
        i = skipIdentificationHeader(i);
        if (w(i, "PROGRAM-ID")) {
            i++;
            if (period(i))
                i++;
            unit.idToken = tok(i);
            i = skipSentence(i);
        } else {
            error(Errors.MISSING_PROGRAM_ID, tok(i), null);
        }
        i = skipIdParagraphs(i);
        i = parseDivisions(unit, i, "PROGRAM");
        if (unit.lastToken == null)
            unit.lastToken = lastIn(start, i, unit.firstToken.getFileName());
        return i;
    }

    /**
     * Parses ENVIRONMENT, DATA and PROCEDURE divisions up to {@code END kind} (which sets the last
     * token) or the start of another unit.
     */
    private int parseDivisions(Pcc unit, int i, String kind) {
        while (i < n) {
            if (isEndOf(i, kind)) {
                i = skipSentence(i);
                unit.lastToken = tok(i - 1);
                return i;
            }
            if (atUnitBoundary(i)) {
                boolean nested = kind.equals("PROGRAM") && (w(i, "PROGRAM-ID") || (w(i + 1, "DIVISION")
                        && w(skipSentence(i), "PROGRAM-ID")));
                if (!nested)
                    return i;
                Pcc inner = new Pcc(unit);
                root.otherPrograms.add(inner);
                i = parseProgram(inner, i);
                continue;
            }
            if (divisionHeader(i, "ENVIRONMENT"))
                i = parseEnvironment(unit, i);
            else if (divisionHeader(i, "DATA"))
                i = parseData(unit, i, true);
            else if (divisionHeader(i, "PROCEDURE"))
                i = parseProcedure(unit, i, true);
            else if (unit.procedureDivision == null && unit.dataDivision == null && looksLikeData(i)) {
                error(Errors.MISSING_HEADER, tok(i), "DATA DIVISION");
                i = parseData(unit, i, false);
            } else if (unit.procedureDivision == null && looksLikeProcedure(i)) {
                error(Errors.MISSING_HEADER, tok(i), "PROCEDURE DIVISION");
                i = parseProcedure(unit, i, false);
            } else
                i = skipSentence(i);
        }
        return i;
    }

    private boolean isDataSectionHeader(int i) {
        return DATA_SECTIONS.contains(up(i)) && w(i + 1, "SECTION");
    }

    private boolean isFdStart(int i) {
        return sentenceStart(i) && (w(i, "FD") || w(i, "SD") || w(i, "RD") || w(i, "CD"));
    }

    private boolean looksLikeData(int i) {
        return isDataSectionHeader(i) || isFdStart(i) || (sentenceStart(i) && levelAt(i) > 0);
    }

    private boolean isProcedureName(int i) {
        Token k = tok(i);
        return k != null && (k.getToknum() == CobolToken.USER_WORD || k.getToknum() == CobolToken.INTEGER_LITERAL);
    }

    private boolean looksLikeProcedure(int i) {
        if (!sentenceStart(i))
            return false;
        Token k = tok(i);
        if (k != null && k.isReserved() && CobolToken.isStat[k.getToknum()])
            return true;
        return isUserWord(i) && (period(i + 1) || w(i + 1, "SECTION"));
    }

    private boolean isStatementStart(int i) {
        Token k = tok(i);
        return sentenceStart(i) && k != null && k.isReserved() && CobolToken.isStat[k.getToknum()];
    }

    /** True when a division header or a data entry follows i before the unit ends. */
    private boolean moreDataOrHeaderFollows(int i) {
        for (int k = skipSentence(i); k < n && !atUnitBoundary(k); k = skipSentence(k))
            if (anyDivisionHeader(k) || looksLikeData(k))
                return true;
        return false;
    }

    private int parseClass(Pcc cls, int i) {
        cls.firstToken = tok(i);
        i = skipIdentificationHeader(i);
        String inherits = null;
        List<String> implementsNames = new ArrayList<>();
        // CLASS-ID [.] name [AS literal] [INHERITS [FROM] name ...] [IMPLEMENTS name ...] .
        i++;
        if (period(i))
            i++;
        cls.idToken = tok(i);
        i++;
        String mode = "";
        while (i < n && !period(i)) {
            if (w(i, "INHERITS") || w(i, "IMPLEMENTS") || w(i, "AS"))
                mode = up(i);
            else if (!w(i, "FROM") && !w(i, "IS") && (isUserWord(i) || isLiteral(i))) {
                if (mode.equals("INHERITS") && inherits == null)
                    inherits = tok(i).getWord();
                else if (mode.equals("IMPLEMENTS"))
                    implementsNames.add(tok(i).getWord());
            }
            i++;
        }
        i = skipIdParagraphs(Math.min(n, i + 1));
        while (i < n) {
            if (isEndOf(i, "CLASS")) {
                i = skipSentence(i);
                cls.lastToken = tok(i - 1);
                break;
            }
            if ((w(i, "IDENTIFICATION") || w(i, "ID")) && w(i + 1, "DIVISION"))
                i = skipSentence(i);
            else if (divisionHeader(i, "ENVIRONMENT"))
                i = parseEnvironment(cls, i);
            else if (divisionHeader(i, "DATA"))
                i = parseData(cls, i, true);
            else if ((w(i, "FACTORY") || w(i, "OBJECT")) && period(i + 1)) {
                boolean factory = w(i, "FACTORY");
                ClassPart part = new ClassPart(cls, factory);
                if (factory)
                    cls.factoryPart = part;
                else
                    cls.objectPart = part;
                i = parsePart(part, i, factory ? "FACTORY" : "OBJECT");
            } else
                i = skipSentence(i);
        }
        Repository repo = cls.getRepository();
        if (inherits != null)
            cls.inheritsClass = javaName(repo, inherits);
        if (!implementsNames.isEmpty()) {
            cls.implementsClass = new String[implementsNames.size()];
            for (int k = 0; k < implementsNames.size(); k++)
                cls.implementsClass[k] = javaName(repo, implementsNames.get(k));
        }
        return i;
    }

    private static String javaName(Repository repo, String cobolName) {
        String j = repo != null ? repo.getJavaName(cobolName) : null;
        return j != null ? j : Pcc.stripQuotes(cobolName);
    }

    private int parsePart(ClassPart part, int i, String kind) {
        part.firstToken = tok(i);
        i += 2;
        while (i < n) {
            if (isEndOf(i, kind)) {
                i = skipSentence(i);
                part.lastToken = tok(i - 1);
                return i;
            }
            if (isEndOf(i, "CLASS") || ((w(i, "FACTORY") || w(i, "OBJECT")) && period(i + 1) && sentenceStart(i)))
                return i;
            if ((w(i, "IDENTIFICATION") || w(i, "ID")) && w(i + 1, "DIVISION"))
                i = skipSentence(i);
            else if (divisionHeader(i, "ENVIRONMENT"))
                i = parseEnvironment(part, i);
            else if (divisionHeader(i, "DATA"))
                i = parseData(part, i, true);
            else if (divisionHeader(i, "PROCEDURE"))
                i = skipSentence(i);
            else if (w(i, "METHOD-ID"))
                i = parseMethod(part, i);
            else
                i = skipSentence(i);
        }
        return i;
    }

    private int parseMethod(ClassPart part, int i) {
        Token first = tok(i);
        i++;
        if (period(i))
            i++;
        Token nameTok = tok(i);
        CobolMethod m = new CobolMethod(part, nameTok == null ? "" : Pcc.stripQuotes(nameTok.getWord()));
        m.firstToken = first;
        m.idToken = nameTok;
        part.addMethod(m);
        i = skipSentence(i);
        return parseDivisions(m, i, "METHOD");
    }

    // ------------------------------------------------------------------ ENVIRONMENT DIVISION

    private int parseEnvironment(Pcc unit, int i) {
        EnvironmentDivision env = new EnvironmentDivision(tok(i));
        unit.environmentDivision = env;
        i = skipSentence(i);
        while (i < n && !anyDivisionHeader(i) && !atUnitBoundary(i)) {
            if (w(i, "CONFIGURATION") && w(i + 1, "SECTION")) {
                env.configurationSection = new ConfigurationSection(tok(i));
                i = skipSentence(i);
            } else if (w(i, "REPOSITORY")) {
                i = parseRepository(unit, env, skipSentence(i));
            } else if (w(i, "SPECIAL-NAMES")) {
                i = skipSentence(i);
                if (!isParagraphKeyword(i)) {
                    // one sentence of clauses: every user word is a mnemonic/alphabet/class name or a data item
                    for (; i < n && !period(i); i++)
                        if (isUserWord(i)) {
                            unit.scope.otherNames.add(up(i));
                            unit.scope.softRefs.add(tok(i));
                        }
                    i = Math.min(n, i + 1);
                }
            } else if (w(i, "SELECT")) {
                int j = i + 1;
                if (w(j, "OPTIONAL"))
                    j++;
                if (tok(j) != null)
                    unit.scope.fileNames.add(up(j));
                for (j++; j < n && !period(j); j++)
                    if (isUserWord(j))
                        unit.scope.softRefs.add(tok(j));
                i = Math.min(n, j + 1);
            } else if (isStatementStart(i)) {
                if (!moreDataOrHeaderFollows(i))
                    return i;
                error(Errors.STATEMENT_OUTSIDE_PROCEDURE, tok(i), tok(i).getWord());
                i = skipSentence(i);
            } else
                i = skipSentence(i);
        }
        return i;
    }

    private boolean isParagraphKeyword(int i) {
        String u = up(i);
        return period(i + 1) && (u.equals("SOURCE-COMPUTER") || u.equals("OBJECT-COMPUTER")
                || u.equals("SPECIAL-NAMES") || u.equals("REPOSITORY") || u.equals("FILE-CONTROL")
                || u.equals("I-O-CONTROL"));
    }

    /** REPOSITORY entries: CLASS|INTERFACE name [AS "java.name"], FUNCTION ... ; up to the next paragraph. */
    private int parseRepository(Pcc unit, EnvironmentDivision env, int i) {
        Repository repo = new Repository();
        unit.repository = repo;
        if (env.configurationSection != null)
            env.configurationSection.repository = repo;
        while (i < n && !anyDivisionHeader(i) && !atUnitBoundary(i) && !isParagraphKeyword(i)
                && !(w(i + 1, "SECTION"))) {
            if ((w(i, "CLASS") || w(i, "INTERFACE")) && tok(i + 1) != null) {
                Token nameTok = tok(i + 1);
                String javaName = nameTok.getWord();
                i += 2;
                if (w(i, "AS") && tok(i + 1) != null) {
                    javaName = Pcc.stripQuotes(tok(i + 1).getWord());
                    i += 2;
                }
                VariableDeclaration v = new VariableDeclaration(nameTok.getWord(), nameTok, 0, false);
                v.setTypeName(javaName);
                v.setSection("REPOSITORY");
                repo.addClass(v);
                unit.scope.otherNames.add(nameTok.getWord().toUpperCase(Locale.ROOT));
            } else if (w(i, "FUNCTION")) {
                if (w(i + 1, "ALL") && w(i + 2, "INTRINSIC"))
                    repo.allIntrinsicFunctions = true;
                i++;
            } else
                i++;
        }
        return i;
    }

    // ------------------------------------------------------------------ DATA DIVISION

    private int parseData(Pcc unit, int i, boolean header) {
        DataDivision dd = new DataDivision(tok(i));
        unit.dataDivision = dd;
        int start = i;
        if (header)
            i = skipSentence(i);
        DataSection current = null;
        String sectionName = null;
        int sectionStart = i;
        FileDescriptor fd = null;
        EntryState state = new EntryState();
        while (i < n) {
            if (atUnitBoundary(i) || anyDivisionHeader(i))
                break;
            if (isDataSectionHeader(i)) {
                closeSection(current, sectionStart, i);
                sectionName = up(i);
                sectionStart = i;
                current = openSection(dd, sectionName, tok(i));
                fd = null;
                state = new EntryState();
                i = skipSentence(i);
                continue;
            }
            if (isFdStart(i)) {
                if (dd.file == null) {
                    error(Errors.MISSING_HEADER, tok(i), "FILE SECTION");
                    closeSection(current, sectionStart, i);
                    sectionName = "FILE";
                    sectionStart = i;
                    current = openSection(dd, sectionName, tok(i));
                }
                Token nameTok = tok(i + 1) != null ? tok(i + 1) : tok(i);
                fd = new FileDescriptor(nameTok, up(i));
                if (current instanceof FileSection)
                    ((FileSection) current).addFileDescriptor(fd);
                unit.scope.fileNames.add(nameTok.getWord().toUpperCase(Locale.ROOT));
                int j;
                for (j = i + 2; j < n && !period(j); j++)
                    if (isUserWord(j))
                        unit.scope.softRefs.add(tok(j));
                i = Math.min(n, j + 1);
                state = new EntryState();
                continue;
            }
            if (sentenceStart(i) && levelAt(i) > 0) {
                if (current == null) {
                    error(Errors.MISSING_HEADER, tok(i), "WORKING-STORAGE SECTION");
                    sectionName = "WORKING-STORAGE";
                    sectionStart = i;
                    current = openSection(dd, sectionName, tok(i));
                }
                i = parseEntry(unit, current, sectionName, current instanceof FileSection ? fd : null, state, i);
                continue;
            }
            if (isStatementStart(i) || (sentenceStart(i) && isUserWord(i) && (period(i + 1) || w(i + 1, "SECTION")))) {
                if (!moreDataOrHeaderFollows(i))
                    break;
                if (isStatementStart(i))
                    error(Errors.STATEMENT_OUTSIDE_PROCEDURE, tok(i), tok(i).getWord());
            }
            i = skipSentence(i);
        }
        closeSection(current, sectionStart, i);
        Token first = dd.getFirstToken();
        dd.setLastToken(lastIn(start, i, first.getFileName()));
        return i;
    }

    private DataSection openSection(DataDivision dd, String name, Token first) {
        switch (name) {
        case "WORKING-STORAGE":
        case "LOCAL-STORAGE":
            if (dd.workingStorage == null)
                dd.workingStorage = new WorkingStorageSection(first);
            return dd.workingStorage;
        case "LINKAGE":
            if (dd.linkage == null)
                dd.linkage = new LinkageSection(first);
            return dd.linkage;
        case "SCREEN":
            if (dd.screen == null)
                dd.screen = new ScreenSection(first);
            return dd.screen;
        case "FILE":
            if (dd.file == null)
                dd.file = new FileSection(first);
            return dd.file;
        default:
            return null; // REPORT, COMMUNICATION: entries are skipped
        }
    }

    private void closeSection(DataSection s, int from, int to) {
        if (s != null) {
            Token last = lastIn(from, to, s.getFirstToken().getFileName());
            if (last != null)
                s.setLastToken(last);
        }
    }

    /** Where the next data entry attaches. */
    private static final class EntryState {
        final Deque<VariableDeclaration> groups = new ArrayDeque<>();
        VariableDeclaration lastNon88;
        int prog;
    }

    /** One data description entry, from its level number to its period. */
    private int parseEntry(Pcc unit, DataSection section, String sectionName, FileDescriptor fd, EntryState st,
            int i) {
        Token levelTok = tok(i);
        int level = levelAt(i);
        i++;
        VariableDeclaration v;
        if (w(i, "FILLER")) {
            v = new VariableDeclaration("FILLER", tok(i), level, true);
            i++;
        } else if (isUserWord(i)) {
            v = new VariableDeclaration(tok(i).getWord(), tok(i), level, false);
            i++;
        } else {
            v = new VariableDeclaration("FILLER", levelTok, level, true);
        }
        v.setSection(sectionName);
        Token redefinesTok = null;
        List<String> values = new ArrayList<>();
        while (i < n && !period(i) && !atUnitBoundary(i) && !anyDivisionHeader(i)) {
            String u = up(i);
            if (u.equals("REDEFINES") && tok(i + 1) != null) {
                redefinesTok = tok(i + 1);
                v.setRedefinesName(redefinesTok.getWord());
                i += 2;
            } else if (u.equals("PIC") || u.equals("PICTURE")) {
                i++;
                if (w(i, "IS"))
                    i++;
                if (tok(i) != null && tok(i).getToknum() == CobolToken.PICTURE_STRING) {
                    v.setPicture(tok(i).getWord());
                    i++;
                }
            } else if (u.equals("USAGE")) {
                i++;
                if (w(i, "IS"))
                    i++;
                i = parseUsage(unit, v, i);
            } else if (USAGES.contains(u) && !(u.equals("DISPLAY") && sectionName != null && sectionName.equals("SCREEN"))) {
                i = parseUsage(unit, v, i);
            } else if (u.equals("VALUE") || u.equals("VALUES")) {
                i++;
                if (w(i, "IS") || w(i, "ARE"))
                    i++;
                if (level == 78) {
                    StringBuilder sb = new StringBuilder();
                    for (; i < n && !period(i); i++) {
                        if (sb.length() > 0)
                            sb.append(' ');
                        sb.append(tok(i).getWord());
                        if (isUserWord(i))
                            unit.scope.softRefs.add(tok(i));
                    }
                    values.add(sb.toString());
                } else {
                    i = parseValues(i, level == 88, values);
                }
            } else if (u.equals("OCCURS")) {
                i++;
                int min = intAt(i), max = min;
                i++;
                if (w(i, "TO")) {
                    max = intAt(i + 1);
                    i += 2;
                }
                v.setOccurs(min, max);
                if (w(i, "TIMES"))
                    i++;
            } else if (u.equals("DEPENDING")) {
                i++;
                if (w(i, "ON"))
                    i++;
                if (tok(i) != null) {
                    v.setDependingOn(tok(i).getWord());
                    unit.scope.softRefs.add(tok(i));
                    i++;
                }
            } else if (u.equals("INDEXED")) {
                i++;
                if (w(i, "BY"))
                    i++;
                while (isUserWord(i)) {
                    v.addIndexName(tok(i).getWord());
                    unit.scope.otherNames.add(up(i));
                    i++;
                }
            } else if (u.equals("EXTERNAL")) {
                v.setExternal(true);
                i++;
            } else if (u.equals("GLOBAL")) {
                v.setGlobal(true);
                i++;
            } else {
                if (isUserWord(i))
                    unit.scope.softRefs.add(tok(i));
                i++;
            }
        }
        if (period(i))
            i++;
        if (!values.isEmpty()) {
            v.setValue(String.join(" ", values));
            if (level == 88)
                for (String s : values)
                    v.addValue(s);
        }
        attach(unit, section, fd, st, v);
        if (redefinesTok != null)
            resolveRedefines(unit, v, redefinesTok);
        return i;
    }

    private int intAt(int i) {
        Token k = tok(i);
        if (k != null && k.getToknum() == CobolToken.INTEGER_LITERAL) {
            try {
                return Integer.parseInt(k.getWord());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** USAGE words; OBJECT REFERENCE [class] makes an object reference; HANDLE [OF type]. */
    private int parseUsage(Pcc unit, VariableDeclaration v, int i) {
        if (tok(i) == null || period(i))
            return i;
        String u = up(i);
        if (u.equals("OBJECT") || u.equals("OBJECT-REFERENCE")) {
            i++;
            if (u.equals("OBJECT") && w(i, "REFERENCE"))
                i++;
            v.setUsage("OBJECT REFERENCE");
            v.setObjectReference(true);
            if (w(i, "FACTORY") && w(i + 1, "OF"))
                i += 2;
            if (isUserWord(i) || isLiteralToken(i)) {
                v.setTypeName(javaName(unit.getRepository(), tok(i).getWord()));
                i++;
            }
            return i;
        }
        v.setUsage(tok(i).getWord().toUpperCase(Locale.ROOT));
        i++;
        if (u.equals("HANDLE") && w(i, "OF")) {
            i++;
            if (tok(i) != null && !period(i))
                i++;
        }
        return i;
    }

    private boolean isLiteralToken(int i) {
        Token k = tok(i);
        return k != null && k.getToknum() == CobolToken.ALPHANUMERIC_LITERAL;
    }

    /** VALUE operands: literals, figurative constants, ALL literal, signed numbers, THRU ranges. */
    private int parseValues(int i, boolean many, List<String> values) {
        while (i < n && !period(i)) {
            String val;
            if (w(i, "IS") || w(i, "ARE")) {
                i++;
                continue;
            }
            if (w(i, "ALL") && tok(i + 1) != null) {
                val = "ALL " + tok(i + 1).getWord();
                i += 2;
            } else if ((w(i, "-") || w(i, "+")) && isLiteral(i + 1)) {
                val = tok(i).getWord() + tok(i + 1).getWord();
                i += 2;
            } else if (isLiteral(i)) {
                val = tok(i).getWord();
                i++;
            } else
                break;
            if (w(i, "THRU") || w(i, "THROUGH")) {
                i++;
                String to = tok(i) == null ? "" : tok(i).getWord();
                if ((w(i, "-") || w(i, "+")) && tok(i + 1) != null) {
                    to += tok(i + 1).getWord();
                    i++;
                }
                val = val + " THRU " + to;
                i++;
            }
            values.add(val);
            if (!many)
                break;
        }
        return i;
    }

    private void attach(Pcc unit, DataSection section, FileDescriptor fd, EntryState st, VariableDeclaration v) {
        int level = v.getLevel();
        if (level == 88) {
            if (st.lastNon88 != null) {
                v.setProg(st.lastNon88.getProg() > 0 || st.lastNon88.getLevel() == 1 ? ++st.prog : 0);
                st.lastNon88.addChild(v);
            } else
                addTop(section, fd, v);
        } else if (level == 1 || level == 77 || level == 78) {
            st.groups.clear();
            st.prog = 0;
            addTop(section, fd, v);
            if (level == 1)
                st.groups.push(v);
            st.lastNon88 = v;
        } else if (level == 66) {
            addTop(section, fd, v);
        } else {
            while (!st.groups.isEmpty() && st.groups.peek().getLevel() >= level)
                st.groups.pop();
            if (st.groups.isEmpty()) {
                addTop(section, fd, v);
            } else {
                v.setProg(++st.prog);
                st.groups.peek().addChild(v);
            }
            st.groups.push(v);
            st.lastNon88 = v;
        }
        if (section != null)
            unit.scope.declare(v);
    }

    private static void addTop(DataSection section, FileDescriptor fd, VariableDeclaration v) {
        if (fd != null)
            fd.addRecord(v);
        else if (section != null)
            section.addItem(v);
    }

    private void resolveRedefines(Pcc unit, VariableDeclaration v, Token at) {
        List<VariableDeclaration> l = unit.scope.dataNames.get(at.getWord().toUpperCase(Locale.ROOT));
        VariableDeclaration target = null;
        if (l != null)
            for (VariableDeclaration c : l)
                if (c != v && c.getLevel() == v.getLevel())
                    target = c;
        if (target == null)
            error(Errors.REDEFINES_NOT_FOUND, at, at.getWord());
        else
            v.setRedefines(target);
    }

    // ------------------------------------------------------------------ PROCEDURE DIVISION

    private int parseProcedure(Pcc unit, int i, boolean header) {
        ProcedureDivision pd = new ProcedureDivision(tok(i));
        unit.procedureDivision = pd;
        int start = i;
        if (header) {
            // PROCEDURE DIVISION [USING [BY REFERENCE|VALUE|CONTENT] names] [RETURNING name] .
            boolean returning = false;
            for (i += 2; i < n && !period(i) && !atUnitBoundary(i); i++) {
                if (w(i, "RETURNING"))
                    returning = true;
                if (isUserWord(i)) {
                    addRef(unit, i, false);
                    if (returning)
                        pd.setReturningName(tok(i).getWord());
                    else
                        pd.getUsingNames().add(tok(i).getWord());
                }
            }
            if (period(i))
                i++;
        }
        Paragraph section = null;
        boolean goList = false;
        while (i < n && !atUnitBoundary(i)) {
            boolean atStart = sentenceStart(i) || i == start;
            if (atStart && anyDivisionHeader(i))
                break;
            if (atStart && isProcedureName(i) && period(i + 1)) {
                Paragraph p = new Paragraph(tok(i), false, section, i);
                pd.addParagraph(p);
                unit.scope.paragraphNames.add(up(i));
                i += 2;
                continue;
            }
            if (atStart && isProcedureName(i) && w(i + 1, "SECTION")) {
                section = new Paragraph(tok(i), true, null, i);
                pd.addParagraph(section);
                unit.scope.paragraphNames.add(up(i));
                i = skipSentence(i);
                continue;
            }
            if ((w(i, "DECLARATIVES") || (w(i, "END") && w(i + 1, "DECLARATIVES"))) && (period(i + 1) || period(i + 2))) {
                i = skipSentence(i);
                continue;
            }
            Token k = tok(i);
            String u = up(i);
            if (u.equals("EXEC")) {
                // embedded SQL or other languages: host variables are marked used, nothing is reported
                for (i++; i < n && !w(i, "END-EXEC"); i++)
                    if (isUserWord(i))
                        unit.scope.softRefs.add(tok(i));
                i++;
                continue;
            }
            if (u.equals("ENTRY") && isLiteralToken(i + 1)) {
                unit.entries.add(new Entry(tok(i + 1)));
                i += 2;
                continue;
            }
            if (u.equals("FUNCTION")) {
                i += 2;
                continue;
            }
            if (k.getToknum() == CobolToken.COLON_GREATER || k.getToknum() == CobolToken.DOUBLE_COLON) {
                i++;
                if (isUserWord(i) || isLiteralToken(i))
                    i++;
                continue;
            }
            if (isUserWord(i)) {
                String prev = up(i - 1);
                boolean procCtx = goList || prev.equals("PERFORM") || prev.equals("THRU") || prev.equals("THROUGH")
                        || prev.equals("GO") || (prev.equals("TO") && w(i - 2, "GO"))
                        || (prev.equals("PROCEDURE") && !w(i - 2, "ON"))
                        || (prev.equals("IS") && w(i - 2, "PROCEDURE"));
                if (i + 1 < n && w(i + 1, "(") && unit.getRepository() != null
                        && unit.getRepository().allIntrinsicFunctions && !knownName(unit, up(i))) {
                    i++;
                    continue;
                }
                addRef(unit, i, procCtx);
                if (prev.equals("GO") || (prev.equals("TO") && w(i - 2, "GO")))
                    goList = true;
            } else if (!(w(i, "TO") && w(i - 1, "GO")) && !w(i, "GO")) {
                goList = false;
            }
            i++;
        }
        pd.setLastToken(lastIn(start, i, pd.getFirstToken().getFileName()));
        return i;
    }

    private void addRef(Pcc unit, int i, boolean procedure) {
        unit.scope.refs.add(tok(i));
        unit.scope.refIsProcedure.add(procedure);
    }

    // ------------------------------------------------------------------ name resolution

    private static List<VariableDeclaration> lookupData(Pcc unit, String upper) {
        for (Pcc p = unit; p != null; p = p.getOwner()) {
            List<VariableDeclaration> l = p.scope.dataNames.get(upper);
            if (l != null)
                return l;
        }
        return null;
    }

    private static boolean knownName(Pcc unit, String upper) {
        if (unit.scope.paragraphNames.contains(upper))
            return true;
        for (Pcc p = unit; p != null; p = p.getOwner())
            if (p.scope.dataNames.containsKey(upper) || p.scope.fileNames.contains(upper)
                    || p.scope.otherNames.contains(upper))
                return true;
        return GUI_WORDS.contains(upper) || CobolToken.isReserved(upper);
    }

    private void resolve(Pcc unit) {
        for (Token k : unit.scope.softRefs) {
            List<VariableDeclaration> l = lookupData(unit, k.getWord().toUpperCase(Locale.ROOT));
            if (l != null)
                for (VariableDeclaration v : l)
                    v.markUsed();
        }
        for (int r = 0; r < unit.scope.refs.size(); r++) {
            Token k = unit.scope.refs.get(r);
            String upper = k.getWord().toUpperCase(Locale.ROOT);
            List<VariableDeclaration> l = lookupData(unit, upper);
            if (l != null) {
                for (VariableDeclaration v : l)
                    v.markUsed();
                continue;
            }
            if (knownName(unit, upper))
                continue;
            if (unit.scope.refIsProcedure.get(r))
                error(Errors.UNDEFINED_PARAGRAPH, k, k.getWord());
            else
                error(Errors.UNDECLARED_DATA_NAME, k, k.getWord());
        }
    }
}
