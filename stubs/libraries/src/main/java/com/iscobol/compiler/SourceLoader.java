// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): reads the source files and expands COPY statements.
package com.iscobol.compiler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Turns the main source into one token list: each file is read by its own {@link PreProcessor} and
 * every {@code COPY name [OF|IN library] [SUPPRESS [PRINTING]] [REPLACING a BY b ...].} is replaced by
 * the tokens of the COPY file (nested COPY statements included). Operands of REPLACING are
 * {@code ==pseudo-text==} or single words or literals; they replace whole tokens.
 */
final class SourceLoader {
    private static final int MAX_DEPTH = 50;
    private static final int COPY = CobolToken.getCode("COPY");

    private final Pcc root;
    private final FileFinder finder;
    private final char decimalPoint;

    SourceLoader(Pcc root, FileFinder finder, char decimalPoint) {
        this.root = root;
        this.finder = finder;
        this.decimalPoint = decimalPoint;
    }

    List<Token> load(String mainPath, String text, int format) {
        PreProcessor pp = new PreProcessor(mainPath, format, decimalPoint, null);
        root.tokenManager.addPreProcessor(pp);
        Deque<String> stack = new ArrayDeque<>();
        stack.push(mainPath);
        return expand(pp.read(text), pp, stack);
    }

    private List<Token> expand(List<Token> raw, PreProcessor pp, Deque<String> stack) {
        List<Token> out = new ArrayList<>();
        int i = 0;
        while (i < raw.size()) {
            Token t = raw.get(i);
            if (t.getToknum() != COPY) {
                out.add(t);
                i++;
                continue;
            }
            // COPY statement
            int j = i + 1;
            Token nameTok = j < raw.size() ? raw.get(j) : t;
            String name = Pcc.stripQuotes(nameTok.getWord());
            j++;
            String library = null;
            if (j + 1 < raw.size() && (raw.get(j).is("OF") || raw.get(j).is("IN"))) {
                library = Pcc.stripQuotes(raw.get(j + 1).getWord());
                j += 2;
            }
            if (j < raw.size() && raw.get(j).is("SUPPRESS")) {
                j++;
                if (j < raw.size() && raw.get(j).is("PRINTING"))
                    j++;
            }
            List<List<Token>> from = new ArrayList<>();
            List<List<Token>> to = new ArrayList<>();
            if (j < raw.size() && raw.get(j).is("REPLACING")) {
                j++;
                while (j < raw.size() && raw.get(j).getToknum() != CobolToken.PERIOD) {
                    List<Token> a = new ArrayList<>();
                    j = operand(raw, j, a);
                    if (j < raw.size() && raw.get(j).is("BY"))
                        j++;
                    List<Token> b = new ArrayList<>();
                    j = operand(raw, j, b);
                    if (!a.isEmpty()) {
                        from.add(a);
                        to.add(b);
                    }
                }
            }
            if (j < raw.size() && raw.get(j).getToknum() == CobolToken.PERIOD)
                j++;
            i = j;

            File f = resolve(name, library, pp.getFileName());
            Errors errs = root.errors;
            if (f == null) {
                errs.print(Errors.COPY_NOT_FOUND, 4, nameTok.getFLN(), nameTok.getOffset(), nameTok.getWord(), null,
                        nameTok.getFileName());
                continue;
            }
            String path = f.getAbsolutePath().intern();
            if (stack.contains(path) || stack.size() > MAX_DEPTH) {
                errs.print(Errors.COPY_RECURSION, 4, nameTok.getFLN(), nameTok.getOffset(), nameTok.getWord(), null,
                        nameTok.getFileName());
                continue;
            }
            String text;
            try {
                text = Pcc.readFile(f);
            } catch (IOException e) {
                errs.print(Errors.COPY_NOT_FOUND, 4, nameTok.getFLN(), nameTok.getOffset(), nameTok.getWord(), e,
                        nameTok.getFileName());
                continue;
            }
            root.copyFiles.add(new String[] { path, String.valueOf(t.getFLN()), pp.getFileName() });
            PreProcessor cpp = new PreProcessor(path, pp.getFormatAtLine(t.getFLN()), decimalPoint, null);
            root.tokenManager.addPreProcessor(cpp);
            stack.push(path);
            List<Token> sub = expand(cpp.read(text), cpp, stack);
            stack.pop();
            out.addAll(from.isEmpty() ? sub : replace(sub, from, to));
        }
        return out;
    }

    /** Reads one REPLACING operand starting at j into {@code into}; returns the index after it. */
    private static int operand(List<Token> raw, int j, List<Token> into) {
        if (j + 1 < raw.size() && isPseudoDelimiter(raw, j)) {
            j += 2;
            while (j < raw.size() && !isPseudoDelimiter(raw, j))
                into.add(raw.get(j++));
            return Math.min(raw.size(), j + 2);
        }
        if (j < raw.size() && raw.get(j).getToknum() != CobolToken.PERIOD)
            into.add(raw.get(j++));
        return j;
    }

    /** "==": two '=' tokens side by side on one line. */
    private static boolean isPseudoDelimiter(List<Token> raw, int j) {
        if (j + 1 >= raw.size())
            return false;
        Token a = raw.get(j);
        Token b = raw.get(j + 1);
        return a.getWord().equals("=") && b.getWord().equals("=") && a.getFLN() == b.getFLN()
                && b.getOffset() == a.getOffset() + 1;
    }

    private static List<Token> replace(List<Token> sub, List<List<Token>> from, List<List<Token>> to) {
        List<Token> out = new ArrayList<>();
        int i = 0;
        outer:
        while (i < sub.size()) {
            for (int k = 0; k < from.size(); k++) {
                List<Token> a = from.get(k);
                if (matches(sub, i, a)) {
                    Token at = sub.get(i);
                    for (Token b : to.get(k))
                        out.add(new Token(b.getToknum(), b.getWord(), at.getFLN(), at.getOffset(), at.getFileName()));
                    i += a.size();
                    continue outer;
                }
            }
            out.add(sub.get(i++));
        }
        return out;
    }

    private static boolean matches(List<Token> sub, int i, List<Token> a) {
        if (i + a.size() > sub.size())
            return false;
        for (int k = 0; k < a.size(); k++)
            if (!sub.get(i + k).getWord().equalsIgnoreCase(a.get(k).getWord()))
                return false;
        return true;
    }

    /** FileFinder first, then the -sp= directories, then the directory of the including file. */
    private File resolve(String name, String library, String parentFile) {
        String rel = library != null ? library + "/" + name : name;
        if (finder != null) {
            File f = finder.findFile(rel);
            if (f == null && library != null)
                f = finder.findFile(name);
            if (f != null && f.isFile())
                return f;
        }
        List<String> exts = root.settings.getCopyExtensions();
        String[] variants = { rel, rel.toLowerCase(), rel.toUpperCase() };
        if (new File(rel).isAbsolute()) {
            for (String ext : exts) {
                File f = new File(rel + ext);
                if (f.isFile())
                    return f;
            }
            return null;
        }
        List<String> dirs = new ArrayList<>(root.settings.getCopyPath());
        File parentDir = new File(parentFile).getParentFile();
        if (parentDir != null)
            dirs.add(parentDir.getPath());
        for (String dir : dirs)
            for (String v : variants)
                for (String ext : exts) {
                    File f = new File(dir, v + ext);
                    if (f.isFile())
                        return f;
                }
        return null;
    }
}
