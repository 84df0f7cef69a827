// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): token codes and the reserved-word table.
package com.iscobol.compiler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Token codes and the reserved-word table.
 *
 * <p>Layout: the code of a reserved word is its index in {@link #tokDesc} ({@code tokDesc[code]} is
 * the upper-case word, {@code isStat[code]} tells whether it is a statement verb). Codes 0-255 are
 * single punctuation characters (the code is the character, e.g. 42 = '*'); those slots, and any
 * unused slot, hold an empty string, which never matches a token. Reserved words start at 256.
 * A few words have fixed codes ({@link #PROCEDURE} = 640 and the figurative constants below); the
 * others fill the remaining slots in alphabetical order. Codes from 10001 on are token classes
 * (literals, user words, separators...).</p>
 */
public class CobolToken {
    /** Single characters: the code is the character itself, e.g. 42 for '*'. */
    public static final int ASTERISK = '*';
    public static final int FIRST_WORD_CODE = 256;

    public static final int ALPHANUMERIC_LITERAL = 10001;
    public static final int INTEGER_LITERAL = 10002;
    public static final int COMMENT = 10005;
    public static final int PERIOD = 10006;
    public static final int USER_WORD = 10009;
    public static final int SEPARATOR = 10016;
    public static final int NUMERIC_LITERAL = 10017;
    /** The character-string after PIC/PICTURE [IS]. */
    public static final int PICTURE_STRING = 10018;
    /** A compiler directive word such as ">>SOURCE". */
    public static final int DIRECTIVE = 10019;
    public static final int GREATER_EQUAL = 10020;
    public static final int LESS_EQUAL = 10021;
    public static final int NOT_EQUAL = 10022;
    /** "::" (static member access). */
    public static final int DOUBLE_COLON = 10023;
    /** ":>" (object member access). */
    public static final int COLON_GREATER = 10024;

    // Fixed codes the editor relies on.
    public static final int HIGH_VALUE = 508;
    public static final int HIGH_VALUES = 509;
    public static final int LOW_VALUE = 565;
    public static final int LOW_VALUES = 566;
    public static final int NULL = 589;
    public static final int NULLS = 590;
    public static final int PROCEDURE = 640;
    public static final int QUOTE = 649;
    public static final int QUOTES = 650;
    public static final int SPACE = 724;
    public static final int SPACES = 725;
    public static final int ZERO = 835;
    public static final int ZEROES = 837;
    public static final int ZEROS = 838;

    private static final String STATEMENT_VERBS =
        "ACCEPT ADD ALTER CALL CANCEL CHAIN CLOSE COMMIT COMPUTE CONTINUE DELETE DESTROY DISPLAY "
        + "DIVIDE ENTRY EVALUATE EXAMINE EXEC EXIT FREE GENERATE GO GOBACK IF INITIALIZE INITIATE "
        + "INQUIRE INSPECT INVOKE MERGE MODIFY MOVE MULTIPLY OPEN PERFORM RAISE READ RECEIVE RELEASE "
        + "RETURN REWRITE ROLLBACK SEARCH SEND SET SORT START STOP STRING SUBTRACT SUPPRESS "
        + "SYNCHRONIZED TERMINATE TRANSFORM TRY UNLOCK UNSTRING USE WAIT WRITE XML";

    private static final String KEYWORDS =
        "ACCESS ACTIVE-CLASS ADDRESS ADVANCING AFTER ALL ALLOCATE ALPHABET ALPHABETIC "
        + "ALPHABETIC-LOWER ALPHABETIC-UPPER ALPHANUMERIC ALPHANUMERIC-EDITED ALSO ALTERNATE AND ANY "
        + "ARE AREA AREAS AS ASCENDING ASSIGN AT AUTHOR AUTO AUTO-SKIP AUTOMATIC BACKGROUND-COLOR "
        + "BEEP BEFORE BELL BINARY BINARY-CHAR BINARY-DOUBLE BINARY-LONG BINARY-SHORT BIT BLANK BLINK "
        + "BLOCK BOOLEAN BOTTOM BY CATCH CD CF CH CHAINING CHARACTER CHARACTERS CLASS CLASS-ID "
        + "CLOCK-UNITS CODE CODE-SET COL COLLATING COLOR COLUMN COLUMNS COMMA COMMON COMMUNICATION "
        + "COMP COMP-1 COMP-2 COMP-3 COMP-4 COMP-5 COMP-6 COMP-N COMP-X COMPUTATIONAL "
        + "COMPUTATIONAL-1 COMPUTATIONAL-2 COMPUTATIONAL-3 COMPUTATIONAL-4 COMPUTATIONAL-5 "
        + "COMPUTATIONAL-6 COMPUTATIONAL-N COMPUTATIONAL-X CONFIGURATION CONSOLE CONSTANT CONTAINS "
        + "CONTENT CONTROL CONTROLS CONVERSION CONVERTING COPY CORR CORRESPONDING COUNT CRT "
        + "CURRENCY CURSOR CYCLE DATA DATE DATE-COMPILED DATE-WRITTEN DAY DAY-OF-WEEK DE DEBUGGING "
        + "DECIMAL-POINT DECLARATIVES DEFAULT DELIMITED DELIMITER DEPENDING DESCENDING DESTINATION "
        + "DETAIL DISABLE DISK DIVISION DOUBLE DOWN DUPLICATES DYNAMIC EBCDIC ECHO EGI EJECT ELSE "
        + "EMI ENABLE END END-ACCEPT END-ADD END-CALL END-CHAIN END-COMPUTE END-DELETE END-DISPLAY "
        + "END-DIVIDE END-EVALUATE END-EXEC END-IF END-INVOKE END-MODIFY END-MOVE END-MULTIPLY "
        + "END-OF-PAGE END-PERFORM END-READ END-RECEIVE END-RETURN END-REWRITE END-SEARCH END-START "
        + "END-STRING END-SUBTRACT END-SYNCHRONIZED END-TRY END-UNSTRING END-WAIT END-WRITE END-XML "
        + "ENVIRONMENT EOL EOP EOS EQUAL EQUALS ERASE ERROR ESCAPE ESI EVENT EVERY EXCEPTION "
        + "EXCEPTION-OBJECT EXCLUSIVE EXTEND EXTERNAL FACTORY FALSE FD FILE FILE-CONTROL FILE-ID "
        + "FILLER FINAL FINALLY FIRST FLOAT FLOAT-LONG FLOAT-SHORT FOOTING FOR FOREGROUND-COLOR "
        + "FOREVER FORMAT FROM FULL FUNCTION FUNCTION-ID GIVING GLOBAL GREATER GROUP HEADING HIGH "
        + "HIGH-VALUE HIGH-VALUES HIGHLIGHT I-O I-O-CONTROL ID IDENTIFICATION IN INDEX INDEXED "
        + "INDICATE INHERITS INITIAL INPUT INPUT-OUTPUT INSTALLATION INTERFACE INTERFACE-ID INTO "
        + "INVALID IS JUST JUSTIFIED KEY KEYBOARD LAST LEADING LEFT LENGTH LESS LIMIT LIMITS "
        + "LINAGE LINAGE-COUNTER LINE LINE-COUNTER LINES LINKAGE LOCAL-STORAGE LOCK LOW LOW-VALUE "
        + "LOW-VALUES LOWLIGHT MEMORY MESSAGE METHOD METHOD-ID MODE MODULES MULTIPLE NATIONAL "
        + "NATIONAL-EDITED NATIVE NEGATIVE NEXT NO NO-ECHO NOT NULL NULLS NUMBER NUMERIC "
        + "NUMERIC-EDITED OBJECT OBJECT-COMPUTER OBJECT-REFERENCE OCCURS OF OFF OMITTED ON ONLY "
        + "OPTIONAL OPTIONS OR ORDER ORGANIZATION OTHER OUTPUT OVERFLOW OVERRIDE PACKED-DECIMAL "
        + "PADDING PAGE PAGE-COUNTER PARAGRAPH PIC PICTURE PLUS POINTER POSITION POSITIVE PREVIOUS "
        + "PRINTER PRINTING PROCEDURE PROCEDURE-POINTER PROCEDURES PROCEED PROGRAM PROGRAM-ID "
        + "PROGRAM-POINTER PROMPT PROPERTY PROTECTED PROTOTYPE PURGE QUEUE QUOTE QUOTES RAISING "
        + "RANDOM RD RECORD RECORDING RECORDS RECURSIVE REDEFINES REEL REFERENCE REFERENCES "
        + "RELATIVE REMAINDER REMARKS REMOVAL RENAMES REPLACE REPLACING REPORT REPORTING REPORTS "
        + "REPOSITORY REQUIRED RERUN RESERVE RESET RESUME RETRY RETURN-CODE RETURNING REVERSE "
        + "REVERSE-VIDEO REVERSED REWIND RF RH RIGHT ROUNDED RUN SAME SCREEN SD SECTION SECURE "
        + "SECURITY SEGMENT SEGMENT-LIMIT SELECT SELF SENTENCE SEPARATE SEQUENCE SEQUENTIAL "
        + "SHARING SIGN SIGNED SIGNED-INT SIGNED-LONG SIGNED-SHORT SIZE SORT-MERGE SORT-RETURN "
        + "SOURCE SOURCE-COMPUTER SPACE SPACES SPECIAL-NAMES STANDARD STANDARD-1 STANDARD-2 STATIC "
        + "STATUS SUB-QUEUE-1 SUB-QUEUE-2 SUB-QUEUE-3 SUM SUPER SYMBOLIC SYNC SYSERR SYSIN SYSOUT "
        + "TAB TABLE TALLY TALLYING TAPE TERMINAL TEST TEXT THAN THEN THREAD THROUGH THRU TIME "
        + "TIMES TITLE TO TOP TRAILING TRUE TYPE UNDERLINE UNIT UNSIGNED UNSIGNED-INT UNSIGNED-LONG "
        + "UNSIGNED-SHORT UNTIL UP UPDATE UPON USAGE USER USING VALUE VALUES VARIABLE VARYING WHEN "
        + "WHEN-COMPILED WINDOW WITH WORDS WORKING-STORAGE ZERO ZERO-FILL ZEROES ZEROS "
        + "ARGUMENT-NUMBER ARGUMENT-VALUE BOX CENTURY-DATE CENTURY-DAY COMMAND-LINE CONVERT DEBUG-ITEM "
        + "ENVIRONMENT-NAME ENVIRONMENT-VALUE ICON IGNORING INTRINSIC LOCALE LOWER MANUAL READERS "
        + "SYSTEM-INFO TERMINAL-INFO UPPER YYYYDDD YYYYMMDD";

    /** Reserved words, indexed by token code; empty strings in slots that are not words. */
    public static final String[] tokDesc;
    /** isStat[code] is true when tokDesc[code] is a statement verb. */
    public static final boolean[] isStat;

    private static final Map<String, Integer> codes = new HashMap<>();

    static {
        Map<String, Integer> fixed = new HashMap<>();
        fixed.put("HIGH-VALUE", HIGH_VALUE);
        fixed.put("HIGH-VALUES", HIGH_VALUES);
        fixed.put("LOW-VALUE", LOW_VALUE);
        fixed.put("LOW-VALUES", LOW_VALUES);
        fixed.put("NULL", NULL);
        fixed.put("NULLS", NULLS);
        fixed.put("PROCEDURE", PROCEDURE);
        fixed.put("QUOTE", QUOTE);
        fixed.put("QUOTES", QUOTES);
        fixed.put("SPACE", SPACE);
        fixed.put("SPACES", SPACES);
        fixed.put("ZERO", ZERO);
        fixed.put("ZEROES", ZEROES);
        fixed.put("ZEROS", ZEROS);

        TreeSet<String> verbs = new TreeSet<>(Arrays.asList(STATEMENT_VERBS.split(" ")));
        TreeSet<String> all = new TreeSet<>(verbs);
        all.addAll(Arrays.asList(KEYWORDS.split(" ")));

        codes.putAll(fixed);
        int next = FIRST_WORD_CODE;
        int max = 0;
        for (String w : all) {
            Integer c = fixed.get(w);
            if (c == null) {
                while (fixed.containsValue(next))
                    next++;
                c = next++;
                codes.put(w, c);
            }
            max = Math.max(max, c);
        }
        tokDesc = new String[max + 1];
        isStat = new boolean[max + 1];
        Arrays.fill(tokDesc, "");
        for (Map.Entry<String, Integer> e : codes.entrySet()) {
            tokDesc[e.getValue()] = e.getKey();
            isStat[e.getValue()] = verbs.contains(e.getKey());
        }
    }

    /** Code of a reserved word (any case), or -1 when the word is not reserved. */
    public static int getCode(String word) {
        Integer c = codes.get(word.toUpperCase());
        return c == null ? -1 : c;
    }

    /** True when the word (any case) is a reserved word. */
    public static boolean isReserved(String word) {
        return codes.containsKey(word.toUpperCase());
    }

    /** True when the word (any case) is a statement verb. */
    public static boolean isStatement(String word) {
        int c = getCode(word);
        return c >= 0 && isStat[c];
    }

    /** True for the figurative constants (ZERO, SPACES, HIGH-VALUE, QUOTE, NULL ...). */
    public static boolean isFigurative(int code) {
        switch (code) {
        case HIGH_VALUE: case HIGH_VALUES: case LOW_VALUE: case LOW_VALUES: case NULL: case NULLS:
        case QUOTE: case QUOTES: case SPACE: case SPACES: case ZERO: case ZEROES: case ZEROS:
            return true;
        default:
            return false;
        }
    }
}
