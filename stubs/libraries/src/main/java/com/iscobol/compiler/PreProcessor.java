// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): the line tokenizer and the per-file source reader.
package com.iscobol.compiler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Two jobs:
 * <ul>
 * <li>{@link #tokenizer} splits one raw line into tokens, separators included. It does not know the
 * source format: offsets are plain 0-based character indexes into the line (tabs not expanded).</li>
 * <li>An instance reads one source file (the main file or a COPY file) in a source format and turns
 * it into tokens without separators: comment lines, sequence and identification areas are dropped,
 * continuation lines are joined and {@code >>SOURCE FORMAT} directives are obeyed.</li>
 * </ul>
 * Formats: {@link #ANSI} (-sa, indicator in column 7, code in columns 8-72, token offsets relative to
 * column 8), {@link #TERMINAL} (-st, indicator in column 1), {@link #FREE} (-sf, no areas),
 * {@link #MIXED} (-smat: each line is read as ANSI when its first six columns are digits or blanks
 * and column 7 is an indicator, otherwise as terminal; offsets relative to column 1).
 */
public class PreProcessor {
    public static final int ANSI = 1;
    public static final int TERMINAL = 2;
    public static final int FREE = 3;
    public static final int MIXED = 4;

    private final String fileName;
    private final int format;
    private final char decimalPoint;
    private final Map<?, ?> nrw;
    private int[] lineFormats = new int[0];

    /**
     * @param fileName the file's absolute path; this exact String instance is put in every token
     * @param format the format in effect where the file starts
     */
    public PreProcessor(String fileName, int format, char decimalPoint, Map<?, ?> nrw) {
        this.fileName = fileName;
        this.format = format;
        this.decimalPoint = decimalPoint;
        this.nrw = nrw;
    }

    /** Source format the file starts in: 1 ANSI, 2 terminal, 3 free, 4 mixed. */
    public int getFormat() {
        return format;
    }

    public String getFileName() {
        return fileName;
    }

    /** Format in effect on a 1-based line after {@link #read}, e.g. to read a COPY file on that line. */
    public int getFormatAtLine(int fln) {
        if (fln >= 1 && fln <= lineFormats.length)
            return lineFormats[fln - 1];
        return format;
    }

    /**
     * Tokenizes one raw line. {@code flag} is accepted and ignored. {@code nrw} holds words (keys,
     * any case) that are not reserved in this program; may be null. Never returns null.
     */
    public static TokenList tokenizer(StringBuffer text, char decimalPoint, boolean flag,
            java.util.Hashtable nrw) {
        TokenList tl = new TokenList();
        for (Token tk : scan(text.toString(), 0, decimalPoint, 0, null, nrw))
            tl.add(tk);
        return tl;
    }

    /** Reads the whole text of the file and returns its tokens, separators left out. */
    public List<Token> read(String text) {
        List<Token> out = new ArrayList<>();
        String[] lines = text.split("\n", -1);
        lineFormats = new int[lines.length];
        Deque<Integer> formats = new ArrayDeque<>();
        int current = format;
        for (int ln = 1; ln <= lines.length; ln++) {
            String line = lines[ln - 1];
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            lineFormats[ln - 1] = current;
            int fmt = current;
            if (fmt == MIXED)
                fmt = looksAnsi(line) ? ANSI : TERMINAL;

            String area;
            int shift; // added to indexes inside area to get the token offset
            boolean continuation = false;
            if (fmt == ANSI) {
                if (line.length() <= 7)
                    continue;
                char ind = line.charAt(6);
                if (ind == '*' || ind == '/' || ind == 'D' || ind == 'd')
                    continue;
                continuation = ind == '-';
                area = line.substring(7, Math.min(72, line.length()));
                // Offsets are relative to column 8 in ANSI format, to column 1 in mixed format.
                shift = current == MIXED ? 7 : 0;
                if (ind == '$')
                    area = "$" + area;
            } else if (fmt == TERMINAL) {
                if (line.isEmpty())
                    continue;
                char c0 = line.charAt(0);
                if (c0 == '*' && !line.startsWith("*>") || c0 == '/')
                    continue;
                if (c0 == '-' && (line.length() == 1 || line.charAt(1) == ' ' || line.charAt(1) == '"'
                        || line.charAt(1) == '\'')) {
                    continuation = true;
                    area = line.substring(1);
                    shift = 1;
                } else {
                    area = line;
                    shift = 0;
                }
            } else {
                area = line;
                shift = 0;
            }

            String trimmed = area.trim();
            if (trimmed.startsWith(">>") || trimmed.startsWith("$SET") || trimmed.startsWith("$set")) {
                int next = sourceDirective(trimmed, current, formats);
                if (next != 0)
                    current = next;
                continue;
            }

            List<Token> lineTokens = new ArrayList<>();
            for (Token tk : scan(area, shift, decimalPoint, ln, fileName, nrw))
                if (!tk.isSeparator())
                    lineTokens.add(tk);
            if (continuation && !out.isEmpty() && lineTokens.size() > 0)
                joinContinuation(out, lineTokens, area, shift, ln);
            out.addAll(lineTokens);
        }
        return out;
    }

    /** A line is read as ANSI when columns 1-6 are digits or blanks and column 7 is an indicator. */
    private static boolean looksAnsi(String line) {
        if (line.length() < 7)
            return line.trim().isEmpty() || line.chars().allMatch(ch -> ch == ' ' || Character.isDigit(ch));
        for (int i = 0; i < 6; i++) {
            char c = line.charAt(i);
            if (c != ' ' && !Character.isDigit(c))
                return false;
        }
        char ind = line.charAt(6);
        return " *-/Dd".indexOf(ind) >= 0;
    }

    /** Handles {@code >>SOURCE [FORMAT] [IS] FREE|FIXED|TERMINAL|PREVIOUS}; returns the new format or 0. */
    private static int sourceDirective(String text, int current, Deque<Integer> formats) {
        String[] w = text.toUpperCase().replace("\"", " ").replace("'", " ").replace(".", " ").trim().split("\\s+");
        boolean source = false;
        for (String s : w) {
            if (s.equals(">>SOURCE") || s.equals("SOURCEFORMAT") || s.startsWith("SOURCEFORMAT")) {
                source = true;
                if (s.startsWith("SOURCEFORMAT") && s.length() > 12) {
                    s = s.substring(12).replace("(", "").replace(")", "");
                } else
                    continue;
            }
            if (!source)
                continue;
            switch (s) {
            case "FREE":
                formats.push(current);
                return FREE;
            case "FIXED":
            case "ANSI":
                formats.push(current);
                return ANSI;
            case "TERMINAL":
                formats.push(current);
                return TERMINAL;
            case "PREVIOUS":
                return formats.isEmpty() ? current : formats.pop();
            default:
                break;
            }
        }
        return 0;
    }

    /**
     * Continuation line: when the previous token is an alphanumeric literal without its closing
     * quote, the text after the first quote of this line continues it.
     */
    private void joinContinuation(List<Token> out, List<Token> lineTokens, String area, int shift, int ln) {
        Token prev = out.get(out.size() - 1);
        if (prev.getToknum() != CobolToken.ALPHANUMERIC_LITERAL || isClosedLiteral(prev.getWord()))
            return;
        Token first = lineTokens.get(0);
        if (first.getToknum() != CobolToken.ALPHANUMERIC_LITERAL)
            return;
        String cont = first.getWord().substring(1);
        out.set(out.size() - 1, new Token(prev.getToknum(), prev.getWord() + cont, prev.getFLN(),
                prev.getOffset(), prev.getFileName()));
        lineTokens.remove(0);
    }

    /** True when the literal (possibly with a prefix like X or N) ends with its closing quote. */
    static boolean isClosedLiteral(String word) {
        int q = 0;
        while (q < word.length() && word.charAt(q) != '"' && word.charAt(q) != '\'')
            q++;
        if (q >= word.length())
            return true;
        char quote = word.charAt(q);
        int i = q + 1;
        while (i < word.length()) {
            if (word.charAt(i) == quote) {
                if (i + 1 < word.length() && word.charAt(i + 1) == quote) {
                    i += 2;
                    continue;
                }
                return i == word.length() - 1;
            }
            i++;
        }
        return false;
    }

    private static boolean isBlank(char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f';
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '#' || c == '$' || c == '@';
    }

    private static boolean isLiteralPrefix(String w) {
        switch (w.toUpperCase()) {
        case "X": case "N": case "NX": case "Z": case "H": case "B": case "BX": case "G": case "U":
            return true;
        default:
            return false;
        }
    }

    /**
     * The lexer. Offsets are {@code shift + index}; every token gets {@code fln} and {@code file}.
     */
    static List<Token> scan(String s, int shift, char dp, int fln, String file, Map<?, ?> nrw) {
        List<Token> out = new ArrayList<>();
        int n = s.length();
        int i = 0;
        boolean expectPic = false;
        while (i < n) {
            char c = s.charAt(i);
            int start = i;
            int code;
            if (isBlank(c) || ((c == ',' || c == ';') && (i + 1 >= n || isBlank(s.charAt(i + 1))))) {
                i++;
                while (i < n && (isBlank(s.charAt(i))
                        || ((s.charAt(i) == ',' || s.charAt(i) == ';') && (i + 1 >= n || isBlank(s.charAt(i + 1))))))
                    i++;
                out.add(new Token(CobolToken.SEPARATOR, s.substring(start, i), fln, shift + start, file));
                continue;
            }
            if ((c == '*' && i + 1 < n && s.charAt(i + 1) == '>') || c == '|') {
                out.add(new Token(CobolToken.SEPARATOR, s.substring(start), fln, shift + start, file));
                break;
            }
            if (expectPic && c != '"' && c != '\'') {
                while (i < n && !isBlank(s.charAt(i)))
                    i++;
                String pic = s.substring(start, i);
                if (pic.equalsIgnoreCase("IS")) {
                    out.add(new Token(CobolToken.getCode("IS"), pic, fln, shift + start, file));
                    continue;
                }
                expectPic = false;
                char last = pic.charAt(pic.length() - 1);
                if (pic.length() > 1 && (last == '.' || last == ',' || last == ';')) {
                    out.add(new Token(CobolToken.PICTURE_STRING, pic.substring(0, pic.length() - 1), fln,
                            shift + start, file));
                    if (last == '.')
                        out.add(new Token(CobolToken.PERIOD, ".", fln, shift + i - 1, file));
                    else
                        out.add(new Token(CobolToken.SEPARATOR, String.valueOf(last), fln, shift + i - 1, file));
                } else {
                    out.add(new Token(CobolToken.PICTURE_STRING, pic, fln, shift + start, file));
                }
                continue;
            }
            if (c == '"' || c == '\'') {
                i = endOfLiteral(s, i);
                code = CobolToken.ALPHANUMERIC_LITERAL;
            } else if (isWordChar(c) && c != '-') {
                while (i < n && isWordChar(s.charAt(i)))
                    i++;
                String w = s.substring(start, i);
                if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\'') && isLiteralPrefix(w)) {
                    i = endOfLiteral(s, i);
                    code = CobolToken.ALPHANUMERIC_LITERAL;
                } else if (allDigits(w)) {
                    code = CobolToken.INTEGER_LITERAL;
                    if (i + 1 < n && s.charAt(i) == dp && Character.isDigit(s.charAt(i + 1))) {
                        i++;
                        while (i < n && Character.isDigit(s.charAt(i)))
                            i++;
                        code = CobolToken.NUMERIC_LITERAL;
                    }
                } else {
                    code = wordCode(w, nrw);
                    if (w.equalsIgnoreCase("PIC") || w.equalsIgnoreCase("PICTURE"))
                        expectPic = true;
                }
            } else if (c == dp && i + 1 < n && Character.isDigit(s.charAt(i + 1))
                    && (start == 0 || !isWordChar(s.charAt(start - 1)))) {
                i++;
                while (i < n && Character.isDigit(s.charAt(i)))
                    i++;
                code = CobolToken.NUMERIC_LITERAL;
            } else if (c == '.') {
                i++;
                code = CobolToken.PERIOD;
            } else if (c == '>' && i + 1 < n && s.charAt(i + 1) == '>') {
                i += 2;
                while (i < n && isWordChar(s.charAt(i)))
                    i++;
                code = CobolToken.DIRECTIVE;
            } else if (i + 1 < n && twoCharCode(c, s.charAt(i + 1)) != 0) {
                code = twoCharCode(c, s.charAt(i + 1));
                i += 2;
            } else {
                i++;
                code = c < CobolToken.FIRST_WORD_CODE ? c : CobolToken.USER_WORD;
            }
            out.add(new Token(code, s.substring(start, i), fln, shift + start, file));
        }
        return out;
    }

    private static int wordCode(String w, Map<?, ?> nrw) {
        if (nrw != null && !nrw.isEmpty() && (nrw.containsKey(w.toUpperCase()) || nrw.containsKey(w)
                || nrw.containsKey(w.toLowerCase())))
            return CobolToken.USER_WORD;
        int code = CobolToken.getCode(w);
        return code >= 0 ? code : CobolToken.USER_WORD;
    }

    private static int twoCharCode(char a, char b) {
        if (a == '>' && b == '=')
            return CobolToken.GREATER_EQUAL;
        if (a == '<' && b == '=')
            return CobolToken.LESS_EQUAL;
        if (a == '<' && b == '>')
            return CobolToken.NOT_EQUAL;
        if (a == ':' && b == ':')
            return CobolToken.DOUBLE_COLON;
        if (a == ':' && b == '>')
            return CobolToken.COLON_GREATER;
        return 0;
    }

    private static boolean allDigits(String w) {
        for (int k = 0; k < w.length(); k++)
            if (!Character.isDigit(w.charAt(k)))
                return false;
        return true;
    }

    /** Index just past the literal whose opening quote is at {@code q} (or the line end if unclosed). */
    private static int endOfLiteral(String s, int q) {
        char quote = s.charAt(q);
        int i = q + 1;
        while (i < s.length()) {
            if (s.charAt(i) == quote) {
                if (i + 1 < s.length() && s.charAt(i + 1) == quote) {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return s.length();
    }
}
