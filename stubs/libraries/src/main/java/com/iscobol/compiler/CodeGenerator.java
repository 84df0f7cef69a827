// Stand-in for the outside COBOL compiler (com.iscobol.compiler): translates the WORKING-STORAGE and
// PROCEDURE DIVISION of a small COBOL subset into a Java class running on com.veryant.obvivex.rts.
package com.iscobol.compiler;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.veryant.obvivex.rts.DataItem;

/**
 * Writes {@code outDir/<className>.java} for a parsed program.
 *
 * <p>Supported subset: data items of levels 01-49 and 77 with PIC X/A/9/S/V (repeat counts allowed),
 * USAGE DISPLAY and VALUE, group items; the statements DISPLAY, MOVE, ADD, SUBTRACT, MULTIPLY,
 * DIVIDE, COMPUTE, IF/ELSE/END-IF, PERFORM (paragraph or section, THRU, n TIMES, UNTIL, VARYING,
 * inline ... END-PERFORM), GO TO, STOP RUN, GOBACK, EXIT [PROGRAM|PARAGRAPH], CONTINUE, INITIALIZE and
 * ACCEPT (from the standard input, COMMAND-LINE, ENVIRONMENT "NAME", DATE, DAY, TIME, DAY-OF-WEEK).
 * Anything else is reported through {@link Errors#print} and no file is written.</p>
 *
 * <p>The generated code carries the markers read by {@link SMAPGenerator}: a
 * {@code // #file <index> <path>} line per source file in the header, a
 * {@code // #line <cobolLine> <fileIndex>} line before the code of each statement and paragraph, and a
 * {@code // #end} line where a run of mapped lines stops.</p>
 *
 * <p>With -d or -dx the class implements com.veryant.obvivex.debug.Debuggable directly and calls the
 * hooks of com.veryant.obvivex.rts.Debug.</p>
 */
public class CodeGenerator {
	private static final String RTS = "com.veryant.obvivex.rts.";

	private static final Set<String> VERBS = new HashSet<>(List.of("ACCEPT", "ADD", "ALTER", "CALL", "CANCEL",
			"CHAIN", "CLOSE", "COMMIT", "COMPUTE", "CONTINUE", "DELETE", "DESTROY", "DISPLAY", "DIVIDE", "ENTRY",
			"EVALUATE", "EXAMINE", "EXEC", "EXIT", "FREE", "GENERATE", "GO", "GOBACK", "IF", "INITIALIZE",
			"INITIATE", "INQUIRE", "INSPECT", "INVOKE", "MERGE", "MODIFY", "MOVE", "MULTIPLY", "OPEN", "PERFORM",
			"RAISE", "READ", "RECEIVE", "RELEASE", "RETURN", "REWRITE", "ROLLBACK", "SEARCH", "SEND", "SET",
			"SORT", "START", "STOP", "STRING", "SUBTRACT", "SUPPRESS", "TERMINATE", "TRANSFORM", "TRY", "UNLOCK",
			"UNSTRING", "USE", "WAIT", "WRITE", "XML"));

	/** Words that end a statement list (scope terminators and the start of other branches). */
	private static final Set<String> ENDERS = new HashSet<>(List.of("ELSE", "END-IF", "END-PERFORM", "WHEN",
			"END-EVALUATE", "END-READ", "END-SEARCH", "END-CALL", "END-STRING", "END-UNSTRING", "END-WRITE",
			"END-REWRITE", "END-DELETE", "END-START", "END-RETURN", "END-RECEIVE", "END-ACCEPT", "END-DISPLAY",
			"END-ADD", "END-SUBTRACT", "END-MULTIPLY", "END-DIVIDE", "END-COMPUTE", "END-MOVE", "END-EXEC",
			"END-INVOKE", "END-TRY", "DECLARATIVES"));

	// ------------------------------------------------------------------------------------------ model

	/** A data item. */
	private static final class Item {
		String name; // upper case, null for FILLER
		String shownName; // as written (FILLER for fillers)
		int level;
		String pic; // as written
		Item parent;
		final List<Item> children = new ArrayList<>();
		boolean numeric;
		boolean signed;
		int digits;
		int scale;
		int length;
		int offset;
		Token tok;
		boolean bad; // an unsupported clause was reported
		Token valueTok; // first token of the VALUE operand
		Operand value;
		String field; // Java field
	}

	/** A paragraph or section. */
	private static final class Para {
		String name; // upper case
		String shownName;
		Token tok;
		boolean section;
		int index;
		int last; // last paragraph index a PERFORM of it runs
		final StringBuilder body = new StringBuilder();
	}

	/** An operand of a relation, DISPLAY, MOVE or arithmetic. */
	private static final class Operand {
		String num; // Java BigDecimal expression, or null
		String str; // Java String expression, or null
		Character fig; // figurative constant character
		String allText; // ALL literal: its text
		boolean numeric; // numeric item, numeric literal or arithmetic expression
		boolean literal;
		String literalText; // numeric literal as written / alphanumeric literal value
		Item item; // plain identifier
		Token tok;
	}

	/** Thrown on a syntax error; the statement is reported and skipped. */
	private static final class Syntax extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final Token tok;
		final String text;

		Syntax(Token tok, String text) {
			super(text, null, false, false);
			this.tok = tok;
			this.text = text;
		}
	}

	/** A pending diagnostic. */
	private static final class Diag {
		int num;
		Token tok;
		String text;
	}

	// ------------------------------------------------------------------------------------------ state

	private final Pcc pcc;
	private final Errors errs;
	private final boolean debug;
	private final List<Token> toks;
	private int pos;

	private final List<String> files = new ArrayList<>();
	private final Map<String, Integer> fileIndex = new HashMap<>();

	private final List<Item> items = new ArrayList<>();
	private final List<Item> tops = new ArrayList<>();
	private Item returnCode;

	private final List<Para> paras = new ArrayList<>();
	private final Map<String, Para> paraByName = new LinkedHashMap<>();
	private final StringBuilder prologue = new StringBuilder();
	/** Lines of the main file's statements with -d/-dx: positive at paragraph level, negative inside another. */
	private final List<Integer> statementLines = new ArrayList<>();

	private final List<Diag> diags = new ArrayList<>();
	private String programName;
	private int uniq;

	// condition parsing: the subject of the last full relation, for abbreviated combined relations
	private Operand lastSubject;
	private String lastOp;
	private boolean lastNot;

	private CodeGenerator(Pcc pcc, OptionList ol, Errors errs) {
		this.pcc = pcc;
		this.errs = errs;
		this.debug = ol != null && (ol.getOption("-d") != null || ol.getOption("-dx") != null);
		List<?> all = pcc.getAllTokens();
		this.toks = new ArrayList<>();
		if (all != null)
			for (Object o : all)
				if (o instanceof Token)
					toks.add((Token) o);
	}

	/**
	 * Translates the program analysed by pcc into {@code outDir/<pcc.getClassName()>.java}. Problems are
	 * reported through errs; when there is any, no file is written.
	 */
	public static void generate(Pcc pcc, String outDir, OptionList ol, Errors errs) {
		new CodeGenerator(pcc, ol, errs).run(outDir);
	}

	private void run(String outDir) {
		String main = pcc.getSourceFileName();
		if (main != null) {
			files.add(new File(main).getAbsolutePath());
		}
		for (Token t : toks) // file indexes: main file, then the COPY files in order of appearance
			fileIdx(t);
		Token first = toks.isEmpty() ? null : toks.get(0);
		try {
			parseProgram();
		} catch (Syntax s) {
			diag(Errors.CODE_GENERATION_FAILED, s.tok, s.text);
		} catch (RuntimeException e) {
			diag(Errors.CODE_GENERATION_FAILED, toks.isEmpty() ? null : tok(Math.min(pos, toks.size() - 1)),
					"internal error " + e);
		}
		if (flushDiags())
			return;
		String className = pcc.getClassName();
		File out = new File(outDir == null ? "." : outDir, className + ".java");
		try {
			if (out.getParentFile() != null)
				out.getParentFile().mkdirs();
			try (Writer w = Files.newBufferedWriter(out.toPath(), StandardCharsets.UTF_8)) {
				w.write(javaSource(className));
			}
		} catch (IOException e) {
			errs.print(Errors.CODE_GENERATION_FAILED, 4, 0, 0, "cannot write " + out + ": " + e.getMessage(), e,
					first != null ? first.getFileName() : main);
		}
	}

	// ------------------------------------------------------------------------------------------ tokens

	private Token tok(int i) {
		return i >= 0 && i < toks.size() ? toks.get(i) : null;
	}

	/** Upper-case word at i, "" past the end. */
	private String w(int i) {
		Token t = tok(i);
		return t == null ? "" : t.getWord().toUpperCase(Locale.ROOT);
	}

	private String w() {
		return w(pos);
	}

	private boolean at(String... words) {
		String x = w();
		for (String s : words)
			if (s.equals(x))
				return true;
		return false;
	}

	private boolean isPeriod(int i) {
		Token t = tok(i);
		return t != null && (t.getToknum() == 10006 || ".".equals(t.getWord()));
	}

	private boolean atEnd() {
		return pos >= toks.size();
	}

	private Token cur() {
		Token t = tok(pos);
		return t != null ? t : tok(toks.size() - 1);
	}

	/** Consumes an optional word. */
	private boolean opt(String word) {
		if (w().equals(word)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String word) {
		if (!opt(word))
			throw new Syntax(cur(), word + " expected" + found());
	}

	private String found() {
		return atEnd() ? " at end of source" : ", found " + tok(pos).getWord();
	}

	private void skipPeriod() {
		if (isPeriod(pos))
			pos++;
	}

	private void skipToPeriod() {
		while (!atEnd() && !isPeriod(pos))
			pos++;
		skipPeriod();
	}

	private boolean isUserWord(int i) {
		Token t = tok(i);
		return t != null && (t.getToknum() == 10009 || "RETURN-CODE".equals(w(i)));
	}

	private boolean isVerb(int i) {
		return VERBS.contains(w(i));
	}

	private static boolean isNumLit(Token t) {
		return t != null && (t.getToknum() == 10002 || t.getToknum() == 10017);
	}

	private static boolean isAlnumLit(Token t) {
		return t != null && t.getToknum() == 10001;
	}

	private int fileIdx(Token t) {
		String f = t.getFileName();
		if (f == null)
			return 0;
		Integer i = fileIndex.get(f);
		if (i != null)
			return i;
		String abs = new File(f).getAbsolutePath();
		int idx = files.indexOf(abs);
		if (idx < 0) {
			String canon = canonical(abs);
			for (int k = 0; k < files.size() && idx < 0; k++)
				if (canonical(files.get(k)).equals(canon))
					idx = k;
		}
		if (idx < 0) {
			files.add(abs);
			idx = files.size() - 1;
		}
		fileIndex.put(f, idx);
		return idx;
	}

	private static String canonical(String path) {
		try {
			return new File(path).getCanonicalPath();
		} catch (IOException e) {
			return path;
		}
	}

	// ------------------------------------------------------------------------------------------ diagnostics

	private void diag(int num, Token t, String text) {
		Diag d = new Diag();
		d.num = num;
		d.tok = t;
		d.text = text;
		diags.add(d);
	}

	private void unsupported(Token t, String what) {
		diag(Errors.CODE_GENERATION_FAILED, t, "unsupported " + what);
	}

	/**
	 * Prints the pending diagnostics (type 4: the class is not written), each once and only if errs does not hold it already;
	 * true if there was any, i.e. code generation fails.
	 */
	private boolean flushDiags() {
		Set<String> done = new HashSet<>();
		for (Diag d : diags) {
			int line = d.tok == null ? 0 : d.tok.getFLN();
			int col = d.tok == null ? 0 : d.tok.getOffset();
			String file = d.tok == null ? pcc.getSourceFileName() : d.tok.getFileName();
			String key = d.num + "|" + line + "|" + col + "|" + d.text;
			if (!done.add(key) || alreadyReported(d.num, line, file, d.tok))
				continue;
			errs.print(d.num, 4, line, col, d.text, null, file);
		}
		return !diags.isEmpty();
	}

	/** True when errs already holds a message with this number on this line of this file. */
	private boolean alreadyReported(int num, int line, String file, Token t) {
		List<?> msgs;
		try {
			msgs = errs.getAllMessages();
		} catch (RuntimeException e) {
			return false;
		}
		if (msgs == null)
			return false;
		String word = t == null ? null : t.getWord();
		for (Object m : msgs) {
			if (m == null)
				continue;
			Integer n = (Integer) call(m, "getErrorNumber");
			Integer l = (Integer) call(m, "getLineNumber");
			if (n != null && l != null) {
				Object f = call(m, "getFilename");
				if (f == null)
					f = call(m, "getPathFilename");
				if (n == num && l == line && (f == null || file == null || sameFile(f.toString(), file)))
					return true;
			} else if (m instanceof String) {
				String s = (String) m;
				if (s.contains("#" + num + " ") && (s.contains("line = " + line + ",") || s.endsWith("line = " + line))
						&& (word == null || s.toUpperCase(Locale.ROOT).contains(word.toUpperCase(Locale.ROOT))))
					return true;
			}
		}
		return false;
	}

	private static boolean sameFile(String a, String b) {
		return a.equals(b) || new File(a).getName().equals(new File(b).getName());
	}

	private static Object call(Object o, String method) {
		try {
			return o.getClass().getMethod(method).invoke(o);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	// ------------------------------------------------------------------------------------------ program

	private void parseProgram() {
		// PROGRAM-ID
		int pid = -1;
		for (int i = 0; i < toks.size(); i++)
			if (w(i).equals("PROGRAM-ID")) {
				pid = i;
				break;
			}
		if (pid < 0) {
			for (int i = 0; i < toks.size(); i++)
				if (w(i).equals("CLASS-ID")) {
					unsupported(tok(i), "class definition CLASS-ID");
					return;
				}
			programName = pcc.getClassName() == null ? "PROGRAM" : pcc.getClassName().toUpperCase(Locale.ROOT);
			pos = 0;
		} else {
			pos = pid + 1;
			skipPeriod();
			Token n = tok(pos);
			if (n == null)
				throw new Syntax(tok(pid), "program name expected");
			programName = (isAlnumLit(n) ? literalValue(n) : n.getWord()).toUpperCase(Locale.ROOT);
			skipToPeriod();
		}
		// skip to the DATA or PROCEDURE DIVISION
		while (!atEnd() && !((w().equals("DATA") || w().equals("PROCEDURE")) && w(pos + 1).equals("DIVISION")))
			pos++;
		returnCode = new Item();
		returnCode.name = "RETURN-CODE";
		returnCode.field = "RETURN_CODE";
		returnCode.numeric = true;
		returnCode.signed = true;
		returnCode.digits = 9;
		returnCode.length = 9;
		if (w().equals("DATA")) {
			pos += 2;
			skipPeriod();
			parseData();
		}
		layout();
		if (w().equals("PROCEDURE") && w(pos + 1).equals("DIVISION")) {
			Token pd = tok(pos);
			pos += 2;
			if (at("USING", "RETURNING", "CHAINING")) {
				unsupported(cur(), "PROCEDURE DIVISION " + w());
			}
			skipToPeriod();
			int start = pos;
			collectParagraphs();
			pos = start;
			parseProcedure();
			if (pd == null)
				return;
		}
	}

	// ------------------------------------------------------------------------------------------ data

	private void parseData() {
		ItemStack stack = new ItemStack();
		while (!atEnd()) {
			if (w().equals("PROCEDURE") && w(pos + 1).equals("DIVISION"))
				return;
			if (w().equals("END") && w(pos + 1).equals("PROGRAM"))
				return;
			if (w(pos + 1).equals("SECTION")) {
				String s = w();
				Token st = cur();
				pos += 2;
				skipPeriod();
				stack.clear();
				if (!(s.equals("WORKING-STORAGE") || s.equals("LOCAL-STORAGE") || s.equals("LINKAGE")
						|| s.equals("FILE"))) {
					unsupported(st, s + " SECTION");
					while (!atEnd() && !w(pos + 1).equals("SECTION")
							&& !(w().equals("PROCEDURE") && w(pos + 1).equals("DIVISION")))
						pos++;
				}
				continue;
			}
			if (at("FD", "SD", "RD", "CD")) {
				unsupported(cur(), "file description " + w());
				skipToPeriod();
				continue;
			}
			if (at("COPY", "REPLACE")) {
				skipToPeriod();
				continue;
			}
			Token lt = cur();
			if (lt.getToknum() != 10002) {
				diag(Errors.CODE_GENERATION_FAILED, lt, "level number expected" + found());
				skipToPeriod();
				continue;
			}
			try {
				parseEntry(stack);
			} catch (Syntax s) {
				diag(Errors.CODE_GENERATION_FAILED, s.tok, s.text);
				skipToPeriod();
			}
		}
	}

	/** A simple stack of the open data items, by level. */
	private static final class ItemStack extends ArrayList<Item> {
		private static final long serialVersionUID = 1L;
	}

	private void parseEntry(ItemStack stack) {
		Token lt = cur();
		int level;
		try {
			level = Integer.parseInt(lt.getWord());
		} catch (NumberFormatException e) {
			throw new Syntax(lt, "level number expected, found " + lt.getWord());
		}
		pos++;
		if (level == 66 || level == 78 || level == 88) {
			unsupported(lt, "level " + level + " entry");
			skipToPeriod();
			return;
		}
		if (!(level >= 1 && level <= 49 || level == 77)) {
			diag(Errors.CODE_GENERATION_FAILED, lt, "invalid level number " + lt.getWord());
			skipToPeriod();
			return;
		}
		Item it = new Item();
		it.level = level;
		it.tok = lt;
		if (isUserWord(pos) || at("FILLER")) {
			Token nt = cur();
			if (w().equals("FILLER")) {
				it.shownName = "FILLER";
			} else {
				it.name = w();
				it.shownName = nt.getWord();
			}
			it.tok = nt;
			pos++;
		} else {
			it.shownName = "FILLER";
		}
		boolean ended = false;
		while (!atEnd() && !isPeriod(pos) && !ended) {
			Token ct = cur();
			String c = w();
			if (c.equals("PIC") || c.equals("PICTURE")) {
				pos++;
				opt("IS");
				ended = readPicture(it);
			} else if (c.equals("VALUE") || c.equals("VALUES")) {
				pos++;
				if (!opt("IS"))
					opt("ARE");
				it.valueTok = cur();
				it.value = parseValueOperand();
				if (it.value == null) {
					diag(Errors.CODE_GENERATION_FAILED, it.valueTok, "literal expected after VALUE");
					skipToEntryEnd();
					return;
				}
			} else if (c.equals("USAGE")) {
				pos++;
				opt("IS");
				if (!opt("DISPLAY")) {
					unsupported(cur(), "USAGE " + w());
				it.bad = true;
					skipToEntryEnd();
					break;
				}
			} else if (c.equals("DISPLAY")) {
				pos++;
			} else {
				unsupported(ct, "data clause " + ct.getWord());
				it.bad = true;
				skipToEntryEnd();
				break;
			}
		}
		skipPeriod();
		// hierarchy
		if (level == 77 || level == 1) {
			stack.clear();
		} else {
			while (!stack.isEmpty() && stack.get(stack.size() - 1).level >= level)
				stack.remove(stack.size() - 1);
			if (stack.isEmpty()) {
				diag(Errors.CODE_GENERATION_FAILED, lt, "level " + level + " item without 01 record");
				return;
			}
			Item p = stack.get(stack.size() - 1);
			if (p.level == 77) {
				diag(Errors.CODE_GENERATION_FAILED, lt, "level 77 item cannot have subordinate items");
				return;
			}
			it.parent = p;
			p.children.add(it);
		}
		stack.add(it);
		items.add(it);
		if (it.parent == null)
			tops.add(it);
	}

	private void skipToEntryEnd() {
		while (!atEnd() && !isPeriod(pos))
			pos++;
	}

	/** Reads the picture string; true if it also ended the entry (a period glued to it). */
	private boolean readPicture(Item it) {
		Token p = cur();
		if (p == null || isPeriod(pos))
			throw new Syntax(p, "picture string expected");
		StringBuilder sb = new StringBuilder(p.getWord());
		Token prev = p;
		pos++;
		if (p.getToknum() != 10018) {
			// glue tokens written without spaces, e.g. 9 ( 5 ) split by a lexer
			while (!atEnd()) {
				Token n = cur();
				if (n.getFLN() != prev.getFLN() || n.getFileName() != prev.getFileName()
						|| n.getOffset() != prev.getOffset() + prev.getWord().length())
					break;
				if (isPeriod(pos) && (tok(pos + 1) == null || tok(pos + 1).getFLN() != n.getFLN()
						|| tok(pos + 1).getOffset() != n.getOffset() + 1))
					break;
				sb.append(n.getWord());
				prev = n;
				pos++;
			}
		}
		boolean ended = false;
		String pic = sb.toString();
		if (pic.endsWith(".")) {
			pic = pic.substring(0, pic.length() - 1);
			ended = true;
		}
		it.pic = pic;
		if (!parsePicture(it, pic))
			unsupported(p, "PICTURE " + pic);
		return ended;
	}

	/** Parses X/A/9/S/V pictures as the runtime does; false for anything else (edited pictures, P, ...). */
	private static boolean parsePicture(Item it, String picture) {
		DataItem.Pic p;
		try {
			p = DataItem.Pic.parse(picture);
		} catch (IllegalArgumentException e) {
			return false;
		}
		it.numeric = p.numeric;
		it.signed = p.signed;
		it.digits = p.digits;
		it.scale = p.scale;
		it.length = p.length;
		return true;
	}

	/** Computes lengths and offsets; checks groups and elementary items. */
	private void layout() {
		int n = 0;
		for (Item it : items)
			it.field = "d" + (n++);
		for (Item t : tops)
			size(t);
		for (Item t : tops)
			place(t, 0);
	}

	private int size(Item it) {
		if (!it.children.isEmpty()) {
			if (it.pic != null)
				diag(Errors.CODE_GENERATION_FAILED, it.tok, "group item " + it.shownName + " cannot have a PICTURE");
			int len = 0;
			for (Item c : it.children)
				len += size(c);
			it.length = len;
			it.numeric = false;
			it.pic = null;
		} else if (it.pic == null) {
			if (!it.bad)
				diag(Errors.CODE_GENERATION_FAILED, it.tok, "elementary item " + it.shownName + " needs a PICTURE");
			it.length = 1;
			it.pic = "X";
		}
		return it.length;
	}

	private void place(Item it, int offset) {
		it.offset = offset;
		int o = offset;
		for (Item c : it.children) {
			place(c, o);
			o += c.length;
		}
	}

	/** VALUE operand: literal, signed numeric literal, figurative constant or ALL literal. */
	private Operand parseValueOperand() {
		Token t = cur();
		if (t == null)
			return null;
		if ((t.getWord().equals("-") || t.getWord().equals("+")) && isNumLit(tok(pos + 1))) {
			pos++;
			Operand o = numLiteral(tok(pos), t.getWord().equals("-"));
			pos++;
			return o;
		}
		return parseSimpleOperand(false);
	}

	// ------------------------------------------------------------------------------------------ operands

	/** Literal, figurative constant, ALL literal or (if allowed) identifier; null when none is here. */
	private Operand parseSimpleOperand(boolean allowIdentifier) {
		Token t = cur();
		if (t == null || isPeriod(pos))
			return null;
		if (isNumLit(t)) {
			pos++;
			return numLiteral(t, false);
		}
		Token n = tok(pos + 1);
		if ((t.getWord().equals("-") || t.getWord().equals("+")) && isNumLit(n) && n.getFLN() == t.getFLN()
				&& n.getOffset() == t.getOffset() + 1) { // signed literal split by the lexer
			pos += 2;
			return numLiteral(n, t.getWord().equals("-"));
		}
		if (isAlnumLit(t)) {
			pos++;
			return alnumLiteral(t, literalValue(t));
		}
		Character f = figurative(w());
		if (f != null) {
			pos++;
			Operand o = new Operand();
			o.fig = f;
			o.tok = t;
			o.literal = true;
			if (f == '0') {
				o.num = "java.math.BigDecimal.ZERO";
				o.numeric = true;
			}
			return o;
		}
		if (w().equals("ALL") && isAlnumLit(tok(pos + 1))) {
			pos++;
			Operand o = alnumLiteral(cur(), literalValue(cur()));
			pos++;
			o.allText = o.literalText;
			return o;
		}
		if (allowIdentifier && isUserWord(pos)) {
			Item it = parseIdentifier();
			return itemOperand(it, t);
		}
		return null;
	}

	private Operand itemOperand(Item it, Token t) {
		Operand o = new Operand();
		o.tok = t;
		o.item = it;
		if (it == null) { // undeclared: already reported; keep going with a dummy
			o.num = "java.math.BigDecimal.ZERO";
			o.str = "\"\"";
			o.numeric = true;
			return o;
		}
		o.numeric = it.numeric;
		o.num = it.field + ".num()";
		o.str = it.numeric ? it.field + ".getDigitString()" : it.field + ".getDisplayString()";
		return o;
	}

	private Operand numLiteral(Token t, boolean negative) {
		Operand o = new Operand();
		o.tok = t;
		o.literal = true;
		o.numeric = true;
		String word = t.getWord();
		if (word.indexOf(',') >= 0 && word.indexOf('.') < 0)
			word = word.replace(',', '.'); // DECIMAL-POINT IS COMMA
		String text = (negative ? "-" : "") + word;
		if (text.startsWith("+"))
			text = text.substring(1);
		if (text.startsWith("--"))
			text = text.substring(2);
		try {
			new java.math.BigDecimal(text);
		} catch (NumberFormatException e) {
			throw new Syntax(t, "invalid numeric literal " + t.getWord());
		}
		o.literalText = text;
		o.num = "lit(\"" + text + "\")";
		o.str = javaString(text.replace("-", "").replace(".", ""));
		return o;
	}

	private Operand alnumLiteral(Token t, String value) {
		Operand o = new Operand();
		o.tok = t;
		o.literal = true;
		o.literalText = value;
		o.str = javaString(value);
		return o;
	}

	private static Character figurative(String w) {
		switch (w) {
		case "ZERO":
		case "ZEROS":
		case "ZEROES":
			return '0';
		case "SPACE":
		case "SPACES":
			return ' ';
		case "QUOTE":
		case "QUOTES":
			return '"';
		case "HIGH-VALUE":
		case "HIGH-VALUES":
			return (char) 0xFF;
		case "LOW-VALUE":
		case "LOW-VALUES":
		case "NULL":
		case "NULLS":
			return (char) 0;
		default:
			return null;
		}
	}

	/** The value of an alphanumeric literal token: quotes removed, doubled quotes undone, X"..." decoded. */
	private String literalValue(Token t) {
		String s = t.getWord();
		if (s.length() >= 3 && (s.charAt(0) == 'X' || s.charAt(0) == 'x')
				&& (s.charAt(1) == '"' || s.charAt(1) == '\'')) {
			String hex = s.substring(2, s.length() - 1);
			StringBuilder sb = new StringBuilder();
			try {
				for (int i = 0; i + 1 < hex.length(); i += 2)
					sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
			} catch (NumberFormatException e) {
				throw new Syntax(t, "invalid hexadecimal literal " + s);
			}
			return sb.toString();
		}
		if (s.length() >= 2 && (s.charAt(0) == '"' || s.charAt(0) == '\'')) {
			char q = s.charAt(0);
			String body = s.charAt(s.length() - 1) == q ? s.substring(1, s.length() - 1) : s.substring(1);
			return body.replace("" + q + q, "" + q);
		}
		return s;
	}

	/** Identifier with optional OF/IN qualifiers; null (reported) when undeclared or ambiguous. */
	private Item parseIdentifier() {
		Token t = cur();
		if (!isUserWord(pos))
			throw new Syntax(t, "data name expected" + found());
		String name = w();
		pos++;
		List<String> quals = new ArrayList<>();
		List<Token> qtoks = new ArrayList<>();
		while ((at("OF") || at("IN")) && isUserWord(pos + 1)) {
			pos++;
			qtoks.add(cur());
			quals.add(w());
			pos++;
		}
		if (w().equals("(")) {
			unsupported(cur(), "subscript or reference modification of " + t.getWord());
			int depth = 0;
			while (!atEnd()) {
				if (w().equals("("))
					depth++;
				else if (w().equals(")") && --depth == 0) {
					pos++;
					break;
				}
				pos++;
			}
		}
		if (name.equals("RETURN-CODE") && quals.isEmpty())
			return returnCode;
		List<Item> found = new ArrayList<>();
		for (Item it : items) {
			if (!name.equals(it.name))
				continue;
			Item p = it.parent;
			int q = 0;
			while (p != null && q < quals.size()) {
				if (quals.get(q).equals(p.name))
					q++;
				p = p.parent;
			}
			if (q == quals.size())
				found.add(it);
		}
		if (found.isEmpty()) {
			diag(Errors.UNDECLARED_DATA_NAME, t, t.getWord());
			return null;
		}
		if (found.size() > 1) {
			diag(Errors.CODE_GENERATION_FAILED, t, "ambiguous data name " + t.getWord() + " needs qualification");
			return null;
		}
		return found.get(0);
	}

	/** Receiving identifier. */
	private Item parseReceiver() {
		Token t = cur();
		if (!isUserWord(pos)) {
			if (t != null && (isNumLit(t) || isAlnumLit(t) || figurative(w()) != null))
				throw new Syntax(t, "a literal cannot receive a value: " + t.getWord());
			throw new Syntax(t, "data name expected" + found());
		}
		return parseIdentifier();
	}

	private void requireNumeric(Operand o) {
		if (o.item != null && !o.item.numeric)
			diag(Errors.CODE_GENERATION_FAILED, o.tok, "data item " + o.tok.getWord() + " is not numeric");
		else if (!o.numeric && o.item == null && o.num == null)
			diag(Errors.CODE_GENERATION_FAILED, o.tok, "numeric operand expected, found " + o.tok.getWord());
	}

	// ------------------------------------------------------------------------------------------ procedure

	private boolean atProcedureEnd() {
		return atEnd() || w().equals("END") && w(pos + 1).equals("PROGRAM")
				|| (w().equals("IDENTIFICATION") || w().equals("ID")) && w(pos + 1).equals("DIVISION")
				|| w().equals("PROGRAM-ID");
	}

	/** True at a paragraph header "name." or a section header "name SECTION." */
	private boolean atHeader(int i) {
		Token t = tok(i);
		if (t == null || isVerb(i) || !(t.getToknum() == 10009 || t.getToknum() == 10002))
			return false;
		return isPeriod(i + 1) || w(i + 1).equals("SECTION") && (isPeriod(i + 2) || isNumLit(tok(i + 2)));
	}

	private void collectParagraphs() {
		boolean sentenceStart = true;
		Para currentSection = null;
		while (!atProcedureEnd()) {
			if (sentenceStart && atHeader(pos)) {
				Para p = new Para();
				p.tok = cur();
				p.name = w();
				p.shownName = p.tok.getWord();
				p.section = w(pos + 1).equals("SECTION");
				p.index = paras.size();
				p.last = p.index;
				paras.add(p);
				if (paraByName.containsKey(p.name))
					diag(Errors.CODE_GENERATION_FAILED, p.tok, "duplicate paragraph name " + p.shownName);
				else
					paraByName.put(p.name, p);
				if (p.section)
					currentSection = p;
				else if (currentSection != null)
					currentSection.last = p.index;
				pos += p.section ? 2 : 1;
				skipToPeriod();
				continue;
			}
			if (isPeriod(pos)) {
				sentenceStart = true;
				pos++;
				continue;
			}
			sentenceStart = false;
			pos++;
		}
	}

	private void parseProcedure() {
		StringBuilder sb = prologue;
		int paraNo = 0;
		while (!atProcedureEnd()) {
			if (isPeriod(pos)) {
				pos++;
				continue;
			}
			if (atHeader(pos) && paraNo < paras.size() && tok(pos) == paras.get(paraNo).tok) {
				Para p = paras.get(paraNo++);
				sb = p.body;
				line(sb, 2, p.tok);
				pos += p.section ? 2 : 1;
				skipToPeriod();
				continue;
			}
			if (at("DECLARATIVES")) {
				unsupported(cur(), "DECLARATIVES");
				pos++;
				while (!atProcedureEnd() && !(w().equals("END") && w(pos + 1).equals("DECLARATIVES")))
					pos++;
				pos += 2;
				skipPeriod();
				continue;
			}
			int before = pos;
			statements(sb, 2);
			if (pos == before) { // a terminator out of place
				diag(Errors.CODE_GENERATION_FAILED, cur(), cur().getWord() + " without matching statement");
				pos++;
			}
		}
		if (!atEnd() && !(w().equals("END") && w(pos + 1).equals("PROGRAM")))
			unsupported(cur(), "nested or further program " + w());
	}

	/** Statements up to a period, a scope terminator, ELSE, WHEN or the end. */
	private void statements(StringBuilder sb, int ind) {
		while (!atProcedureEnd() && !isPeriod(pos) && !ENDERS.contains(w())) {
			int start = pos;
			int diagsBefore = diags.size();
			try {
				statement(sb, ind);
			} catch (Syntax s) {
				while (diags.size() > diagsBefore)
					diags.remove(diags.size() - 1);
				diag(Errors.CODE_GENERATION_FAILED, s.tok, s.text);
				skipStatement(start);
			}
		}
	}

	/**
	 * Skips the rest of the failed statement that starts at start: up to its END-verb when there is one
	 * before the period; for IF, EVALUATE, SEARCH and PERFORM (which hold statements and ELSE/WHEN) without
	 * one, to the period; otherwise to the next verb, terminator or period.
	 */
	private void skipStatement(int start) {
		String verb = w(start);
		int depth = 0;
		for (int i = start + 1; i < toks.size() && !isPeriod(i); i++) {
			String x = w(i);
			if (x.equals(verb))
				depth++;
			else if (x.equals("END-" + verb) && depth-- == 0) {
				pos = Math.max(pos, i + 1);
				return;
			}
		}
		if (pos <= start)
			pos = start + 1;
		if (verb.equals("IF") || verb.equals("EVALUATE") || verb.equals("SEARCH") || verb.equals("PERFORM")) {
			while (!atProcedureEnd() && !isPeriod(pos))
				pos++;
			return;
		}
		while (!atProcedureEnd() && !isPeriod(pos) && !isVerb(pos) && !ENDERS.contains(w()))
			pos++;
	}

	private void line(StringBuilder sb, int ind, Token t) {
		indent(sb, ind).append("// #line ").append(t.getFLN()).append(' ').append(fileIdx(t)).append('\n');
	}

	private static StringBuilder indent(StringBuilder sb, int ind) {
		for (int i = 0; i < ind; i++)
			sb.append('\t');
		return sb;
	}

	private void emit(StringBuilder sb, int ind, String code) {
		indent(sb, ind).append(code).append('\n');
	}

	private void statement(StringBuilder sb, int ind) {
		Token vt = cur();
		String v = w();
		if (!isVerb(pos)) {
			if (isUserWord(pos) && isPeriod(pos + 1))
				throw new Syntax(vt, "statement expected, found " + vt.getWord()
						+ " (a paragraph name must start a sentence)");
			throw new Syntax(vt, "statement expected" + found());
		}
		line(sb, ind, vt);
		if (debug) { // a statement of the paragraph itself (ind 2) is skipped when the hook says so (jump)
			String hook = RTS + "Debug.statement(this, " + fileIdx(vt) + ", " + vt.getFLN() + ")";
			emit(sb, ind, ind == 2 ? "if (" + hook + ") {" : hook + ";");
			if (fileIdx(vt) == 0)
				statementLines.add(ind == 2 ? vt.getFLN() : -vt.getFLN());
		}
		pos++;
		switch (v) {
		case "DISPLAY":
			display(sb, ind);
			break;
		case "MOVE":
			move(sb, ind);
			break;
		case "ADD":
			add(sb, ind);
			break;
		case "SUBTRACT":
			subtract(sb, ind);
			break;
		case "MULTIPLY":
			multiply(sb, ind);
			break;
		case "DIVIDE":
			divide(sb, ind);
			break;
		case "COMPUTE":
			compute(sb, ind);
			break;
		case "IF":
			ifStatement(sb, ind);
			break;
		case "PERFORM":
			perform(sb, ind, vt);
			break;
		case "GO":
			goTo(sb, ind, vt);
			break;
		case "STOP":
			if (!opt("RUN"))
				throw new Syntax(cur(), "unsupported STOP without RUN");
			if (debug)
				emit(sb, ind, RTS + "Debug.exitProgram(this);");
			emit(sb, ind, "stopRun();");
			break;
		case "GOBACK":
			emit(sb, ind, "goBack();");
			break;
		case "EXIT":
			if (opt("PROGRAM")) {
				emit(sb, ind, "goBack();");
			} else if (opt("PARAGRAPH")) {
				emit(sb, ind, "if (true) return;");
			} else if (at("PERFORM", "SECTION", "METHOD", "FUNCTION")) {
				throw new Syntax(cur(), "unsupported statement EXIT " + w());
			} else {
				emit(sb, ind, ";");
			}
			break;
		case "CONTINUE":
			emit(sb, ind, ";");
			break;
		case "ACCEPT":
			accept(sb, ind);
			break;
		case "INITIALIZE":
			initialize(sb, ind);
			break;
		default:
			throw new Syntax(vt, "unsupported statement " + vt.getWord());
		}
		if (debug && ind == 2)
			emit(sb, ind, "}");
	}

	private void noConditionalPhrase() {
		if (at("ON", "SIZE", "NOT", "AT", "INVALID", "EXCEPTION"))
			throw new Syntax(cur(), "unsupported phrase " + cur().getWord() + " " + w(pos + 1));
	}

	// DISPLAY {identifier | literal}... [UPON name] [WITH NO ADVANCING] [END-DISPLAY]
	private void display(StringBuilder sb, int ind) {
		List<String> parts = new ArrayList<>();
		boolean newLine = true;
		while (!atProcedureEnd()) {
			if (opt("UPON")) {
				pos++;
				continue;
			}
			if (at("WITH") && w(pos + 1).equals("NO") || at("NO") && w(pos + 1).equals("ADVANCING")) {
				opt("WITH");
				pos++;
				opt("ADVANCING");
				newLine = false;
				continue;
			}
			Token t = cur();
			Operand o = parseSimpleOperand(true);
			if (o == null)
				break;
			if (o.item != null) {
				parts.add(o.item.field + ".getDisplayString()");
			} else if (!o.literal) { // undeclared (reported)
				parts.add("\"\"");
			} else if (o.fig != null) {
				parts.add(javaString(String.valueOf(o.fig)));
			} else if (o.allText != null) {
				parts.add(javaString(o.allText));
			} else if (o.numeric) {
				parts.add(javaString(o.literalText));
			} else {
				parts.add(o.str);
			}
		}
		noConditionalPhrase();
		opt("END-DISPLAY");
		emit(sb, ind, "display(" + newLine + (parts.isEmpty() ? "" : ", " + String.join(", ", parts)) + ");");
	}

	// MOVE operand TO identifier...
	private void move(StringBuilder sb, int ind) {
		if (at("CORR", "CORRESPONDING"))
			throw new Syntax(cur(), "unsupported MOVE CORRESPONDING");
		Token st = cur();
		Operand src = parseSimpleOperand(true);
		if (src == null)
			throw new Syntax(st, "operand expected after MOVE" + found());
		expect("TO");
		int n = 0;
		while (isUserWord(pos)) {
			Item d = parseReceiver();
			n++;
			if (d == null)
				continue;
			emit(sb, ind, moveCode(src, d));
		}
		if (n == 0)
			throw new Syntax(cur(), "receiving data item expected" + found());
		opt("END-MOVE");
	}

	private String moveCode(Operand src, Item d) {
		if (src.item != null)
			return d.field + ".move(" + src.item.field + ");";
		if (src.fig != null)
			return d.field + ".fill(" + javaChar(src.fig) + ");";
		if (src.allText != null) {
			StringBuilder s = new StringBuilder();
			while (s.length() < d.length && !src.allText.isEmpty())
				s.append(src.allText);
			return d.field + ".moveString(" + javaString(s.substring(0, Math.min(s.length(), d.length))) + ");";
		}
		if (src.literal && src.numeric)
			return d.numeric ? d.field + ".set(" + src.num + ");" : d.field + ".moveString(" + src.str + ");";
		if (src.literal)
			return d.field + ".moveString(" + src.str + ");";
		return d.field + ".set(" + src.num + ");"; // undeclared source (already reported)
	}

	/** Sending operands of an arithmetic statement, up to one of the given words. */
	private List<Operand> arithOperands() {
		List<Operand> l = new ArrayList<>();
		while (!atProcedureEnd()) {
			Token t = cur();
			if (t.getWord().equals("-") || t.getWord().equals("+")) {
				if (isNumLit(tok(pos + 1))) {
					pos++;
					l.add(numLiteral(cur(), t.getWord().equals("-")));
					pos++;
					continue;
				}
				break;
			}
			Operand o = parseSimpleOperand(true);
			if (o == null)
				break;
			if (o.fig != null && o.fig != '0' || o.literal && !o.numeric && o.fig == null)
				throw new Syntax(t, "numeric operand expected, found " + t.getWord());
			requireNumeric(o);
			l.add(o);
		}
		if (l.isEmpty())
			throw new Syntax(cur(), "numeric operand expected" + found());
		return l;
	}

	/** Receiving items with optional ROUNDED. */
	private List<Object[]> receivers() {
		List<Object[]> l = new ArrayList<>();
		int start = pos;
		while (isUserWord(pos)) {
			Token t = cur();
			Item it = parseReceiver();
			boolean rounded = opt("ROUNDED");
			if (it == null)
				continue;
			if (!it.numeric)
				diag(Errors.CODE_GENERATION_FAILED, t, "data item " + t.getWord() + " is not numeric");
			l.add(new Object[] { it, rounded });
		}
		if (pos == start)
			throw new Syntax(cur(), "receiving data item expected" + found());
		return l;
	}

	private static String sum(List<Operand> ops) {
		String s = ops.get(0).num;
		for (int i = 1; i < ops.size(); i++)
			s = "add(" + s + ", " + ops.get(i).num + ")";
		return s;
	}

	private void store(StringBuilder sb, int ind, List<Object[]> recv, String valueVar) {
		for (Object[] r : recv) {
			Item it = (Item) r[0];
			emit(sb, ind, it.field + ".set(" + valueVar + ", " + r[1] + ");");
		}
	}

	private void update(StringBuilder sb, int ind, List<Object[]> recv, String op, String valueVar) {
		for (Object[] r : recv) {
			Item it = (Item) r[0];
			emit(sb, ind, it.field + ".set(" + op + "(" + it.field + ".num(), " + valueVar + "), " + r[1] + ");");
		}
	}

	private String tmp() {
		return "v" + (uniq++);
	}

	private void endArith(String terminator) {
		noConditionalPhrase();
		opt(terminator);
	}

	// ADD a... TO b... [GIVING c...] | ADD a... GIVING c...
	private void add(StringBuilder sb, int ind) {
		if (at("CORR", "CORRESPONDING"))
			throw new Syntax(cur(), "unsupported ADD CORRESPONDING");
		List<Operand> src = arithOperands();
		String v = tmp();
		if (opt("TO")) {
			if (isUserWord(pos) || isNumLit(cur())) {
				int save = pos;
				List<Operand> to = arithOperands();
				if (opt("GIVING")) {
					src.addAll(to);
					List<Object[]> recv = receivers();
					emit(sb, ind, "{ java.math.BigDecimal " + v + " = " + sum(src) + ";");
					store(sb, ind + 1, recv, v);
					emit(sb, ind, "}");
					endArith("END-ADD");
					return;
				}
				pos = save;
			}
			List<Object[]> recv = receivers();
			emit(sb, ind, "{ java.math.BigDecimal " + v + " = " + sum(src) + ";");
			update(sb, ind + 1, recv, "add", v);
			emit(sb, ind, "}");
		} else {
			expect("GIVING");
			List<Object[]> recv = receivers();
			emit(sb, ind, "{ java.math.BigDecimal " + v + " = " + sum(src) + ";");
			store(sb, ind + 1, recv, v);
			emit(sb, ind, "}");
		}
		endArith("END-ADD");
	}

	// SUBTRACT a... FROM b... | SUBTRACT a... FROM b GIVING c...
	private void subtract(StringBuilder sb, int ind) {
		if (at("CORR", "CORRESPONDING"))
			throw new Syntax(cur(), "unsupported SUBTRACT CORRESPONDING");
		List<Operand> src = arithOperands();
		expect("FROM");
		String v = tmp();
		int save = pos;
		List<Operand> from = arithOperands();
		if (opt("GIVING")) {
			if (from.size() != 1)
				throw new Syntax(cur(), "one operand expected after FROM with GIVING");
			List<Object[]> recv = receivers();
			emit(sb, ind, "{ java.math.BigDecimal " + v + " = sub(" + from.get(0).num + ", " + sum(src) + ");");
			store(sb, ind + 1, recv, v);
			emit(sb, ind, "}");
		} else {
			pos = save;
			List<Object[]> recv = receivers();
			emit(sb, ind, "{ java.math.BigDecimal " + v + " = " + sum(src) + ";");
			update(sb, ind + 1, recv, "sub", v);
			emit(sb, ind, "}");
		}
		endArith("END-SUBTRACT");
	}

	// MULTIPLY a BY b... | MULTIPLY a BY b GIVING c...
	private void multiply(StringBuilder sb, int ind) {
		Operand a = single(arithOperands());
		expect("BY");
		String v = tmp();
		int save = pos;
		List<Operand> by = arithOperands();
		if (opt("GIVING")) {
			List<Object[]> recv = receivers();
			emit(sb, ind, "{ java.math.BigDecimal " + v + " = mul(" + a.num + ", " + single(by).num + ");");
			store(sb, ind + 1, recv, v);
			emit(sb, ind, "}");
		} else {
			pos = save;
			List<Object[]> recv = receivers();
			emit(sb, ind, "{ java.math.BigDecimal " + v + " = " + a.num + ";");
			for (Object[] r : recv) {
				Item it = (Item) r[0];
				emit(sb, ind + 1, it.field + ".set(mul(" + v + ", " + it.field + ".num()), " + r[1] + ");");
			}
			emit(sb, ind, "}");
		}
		endArith("END-MULTIPLY");
	}

	private Operand single(List<Operand> l) {
		if (l.size() != 1)
			throw new Syntax(l.get(1).tok, "one operand expected");
		return l.get(0);
	}

	// DIVIDE a INTO b... | DIVIDE a INTO b GIVING c... [REMAINDER r] | DIVIDE a BY b GIVING c... [REMAINDER r]
	private void divide(StringBuilder sb, int ind) {
		Operand a = single(arithOperands());
		String v = tmp();
		boolean into;
		if (opt("INTO"))
			into = true;
		else if (opt("BY"))
			into = false;
		else
			throw new Syntax(cur(), "INTO or BY expected" + found());
		int save = pos;
		List<Operand> b = arithOperands();
		if (opt("GIVING")) {
			Operand bb = single(b);
			String dividend = into ? bb.num : a.num;
			String divisor = into ? a.num : bb.num;
			List<Object[]> recv = receivers();
			String dd = tmp(), ds = tmp();
			emit(sb, ind, "{ java.math.BigDecimal " + dd + " = " + dividend + ", " + ds + " = " + divisor + ";");
			emit(sb, ind + 1, "java.math.BigDecimal " + v + " = div(" + dd + ", " + ds + ");");
			store(sb, ind + 1, recv, v);
			if (opt("REMAINDER")) {
				Item r = parseReceiver();
				if (r != null && !recv.isEmpty())
					emit(sb, ind + 1, r.field + ".set(remainder(" + dd + ", " + ds + ", "
							+ ((Item) recv.get(0)[0]).field + "));");
			}
			emit(sb, ind, "}");
		} else {
			if (!into)
				throw new Syntax(cur(), "GIVING expected after DIVIDE ... BY" + found());
			pos = save;
			List<Object[]> recv = receivers();
			emit(sb, ind, "{ java.math.BigDecimal " + v + " = " + a.num + ";");
			for (Object[] r : recv) {
				Item it = (Item) r[0];
				emit(sb, ind + 1, it.field + ".set(div(" + it.field + ".num(), " + v + "), " + r[1] + ");");
			}
			emit(sb, ind, "}");
		}
		endArith("END-DIVIDE");
	}

	// COMPUTE a [ROUNDED]... = expression
	private void compute(StringBuilder sb, int ind) {
		List<Object[]> recv = receivers();
		if (!opt("=") && !opt("EQUAL"))
			throw new Syntax(cur(), "= expected" + found());
		Operand e = expression();
		requireNumeric(e);
		if (!e.numeric)
			throw new Syntax(e.tok, "numeric expression expected");
		String v = tmp();
		emit(sb, ind, "{ java.math.BigDecimal " + v + " = " + e.num + ";");
		store(sb, ind + 1, recv, v);
		emit(sb, ind, "}");
		endArith("END-COMPUTE");
	}

	// ------------------------------------------------------------------------------------------ expressions

	private boolean atWord(int i, String s) {
		return w(i).equals(s);
	}

	/** expression := term {(+|-) term} */
	private Operand expression() {
		Operand a = term();
		while (at("+", "-")) {
			String op = w().equals("+") ? "add" : "sub";
			pos++;
			Operand b = term();
			a = arith(op, a, b);
		}
		return a;
	}

	private Operand term() {
		Operand a = power();
		while (at("*", "/") && !isPow(pos)) {
			String op = w().equals("*") ? "mul" : "div";
			pos++;
			Operand b = power();
			a = arith(op, a, b);
		}
		return a;
	}

	private boolean isPow(int i) {
		if (w(i).equals("**"))
			return true;
		Token a = tok(i), b = tok(i + 1);
		return w(i).equals("*") && atWord(i + 1, "*") && a.getFLN() == b.getFLN()
				&& b.getOffset() == a.getOffset() + 1;
	}

	private Operand power() {
		Operand a = unary();
		if (isPow(pos)) {
			pos += w().equals("**") ? 1 : 2;
			Operand b = power();
			a = arith("pow", a, b);
		}
		return a;
	}

	private Operand unary() {
		if (at("-", "+")) {
			boolean minus = w().equals("-");
			Token t = cur();
			pos++;
			if (isNumLit(cur())) {
				Operand o = numLiteral(cur(), minus);
				pos++;
				return o;
			}
			Operand o = unary();
			requireNumeric(o);
			if (!minus)
				return o;
			Operand r = new Operand();
			r.tok = t;
			r.numeric = true;
			r.num = "neg(" + o.num + ")";
			r.str = "String.valueOf(" + r.num + ")";
			return r;
		}
		if (at("(")) {
			Token t = cur();
			pos++;
			Operand e = expression();
			if (!opt(")"))
				throw new Syntax(cur(), ") expected" + found());
			if (!e.numeric)
				throw new Syntax(t, "numeric expression expected");
			Operand r = new Operand();
			r.tok = t;
			r.numeric = true;
			r.num = e.num;
			r.str = "String.valueOf(" + r.num + ")";
			return r;
		}
		Token t = cur();
		Operand o = parseSimpleOperand(true);
		if (o == null)
			throw new Syntax(t, "operand expected" + found());
		return o;
	}

	private Operand arith(String op, Operand a, Operand b) {
		for (Operand o : new Operand[] { a, b }) {
			requireNumeric(o);
			if (o.num == null)
				throw new Syntax(o.tok, "numeric operand expected, found " + o.tok.getWord());
		}
		Operand r = new Operand();
		r.tok = a.tok;
		r.numeric = true;
		r.num = op + "(" + a.num + ", " + b.num + ")";
		r.str = "String.valueOf(" + r.num + ")";
		return r;
	}

	// ------------------------------------------------------------------------------------------ conditions

	/** condition := and {OR and} */
	private String condition() {
		Operand saveSubject = lastSubject;
		lastSubject = null;
		try {
			String c = andCondition();
			while (at("OR") && !isRelopAt(pos)) {
				pos++;
				c = c + " || " + andCondition();
			}
			return c;
		} finally {
			lastSubject = saveSubject;
		}
	}

	private String andCondition() {
		String c = notCondition();
		while (at("AND")) {
			pos++;
			c = c + " && " + notCondition();
		}
		return c;
	}

	private String notCondition() {
		if (at("NOT") && !isRelopAt(pos + 1)) {
			pos++;
			return "!(" + notCondition() + ")";
		}
		return primaryCondition();
	}

	private String primaryCondition() {
		if (at("(")) {
			int save = pos;
			int diagsBefore = diags.size();
			Operand subj = lastSubject;
			String op = lastOp;
			boolean not = lastNot;
			try {
				pos++;
				String c = condition();
				if (opt(")") && !isRelopAt(pos) && !at("+", "-", "*", "/", "**", "IS", "NOT"))
					return "(" + c + ")";
			} catch (Syntax s) {
				// not a parenthesized condition: an arithmetic expression
			}
			pos = save;
			while (diags.size() > diagsBefore)
				diags.remove(diags.size() - 1);
			lastSubject = subj;
			lastOp = op;
			lastNot = not;
		}
		return relation();
	}

	/** relation, class condition, sign condition or abbreviated relation object. */
	private String relation() {
		Token st = cur();
		Operand a = expression();
		int save = pos;
		opt("IS");
		boolean not = opt("NOT");
		String op = relop();
		if (op != null) {
			Operand b = expression();
			lastSubject = a;
			lastOp = op;
			lastNot = not;
			return compare(a, op, b, not);
		}
		String c = w();
		if (c.equals("NUMERIC") || c.equals("ALPHABETIC") || c.equals("POSITIVE") || c.equals("NEGATIVE")
				|| figurative(c) != null && figurative(c) == '0') {
			pos++;
			String r;
			switch (c) {
			case "NUMERIC":
				r = a.item != null ? "isNumeric(" + a.item.field + ")" : "true";
				break;
			case "ALPHABETIC":
				r = a.item != null ? "isAlphabetic(" + a.item.field + ")" : "true";
				break;
			case "POSITIVE":
				r = "(" + a.num + ").signum() > 0";
				break;
			case "NEGATIVE":
				r = "(" + a.num + ").signum() < 0";
				break;
			default:
				r = "(" + a.num + ").signum() == 0";
			}
			if (!c.equals("NUMERIC") && !c.equals("ALPHABETIC"))
				requireNumeric(a);
			return not ? "!(" + r + ")" : r;
		}
		pos = save;
		if (lastSubject != null) // abbreviated combined relation: subject and operator of the previous one
			return compare(lastSubject, lastOp, a, lastNot);
		throw new Syntax(cur(), "relational operator expected" + found() + " (in condition starting at "
				+ st.getWord() + ")");
	}

	private boolean isRelopAt(int i) {
		int save = pos;
		pos = i;
		try {
			opt("IS");
			opt("NOT");
			return relop() != null;
		} finally {
			pos = save;
		}
	}

	/** Relational operator as Java ("==", "<", ">", "<=", ">=", "!="), or null (nothing consumed). */
	private String relop() {
		String x = w();
		Token t = cur();
		if (t == null)
			return null;
		switch (x) {
		case "=":
			pos++;
			return "==";
		case ">=":
		case "<=":
			pos++;
			return x;
		case "<>":
			pos++;
			return "!=";
		case "<":
		case ">": {
			Token n = tok(pos + 1);
			pos++;
			if (n != null && n.getWord().equals("=") && n.getFLN() == t.getFLN()
					&& n.getOffset() == t.getOffset() + 1) {
				pos++;
				return x + "=";
			}
			if (x.equals("<") && n != null && n.getWord().equals(">") && n.getFLN() == t.getFLN()
					&& n.getOffset() == t.getOffset() + 1) {
				pos++;
				return "!=";
			}
			return x;
		}
		case "EQUAL":
		case "EQUALS":
			pos++;
			opt("TO");
			return "==";
		case "GREATER":
		case "LESS": {
			pos++;
			opt("THAN");
			String r = x.equals("GREATER") ? ">" : "<";
			if (at("OR") && (atWord(pos + 1, "EQUAL") || atWord(pos + 1, "="))) {
				pos += 2;
				opt("TO");
				return r + "=";
			}
			return r;
		}
		default:
			return null;
		}
	}

	private String compare(Operand a, String op, Operand b, boolean not) {
		String c;
		if (a.fig != null && b.fig != null) {
			c = Integer.compare(a.fig, b.fig) + " " + op + " 0";
		} else if (b.fig != null || a.fig != null) {
			boolean left = a.fig != null;
			Operand x = left ? b : a;
			char f = left ? a.fig : b.fig;
			String cmp;
			if (f == '0' && x.numeric)
				cmp = "cmpNum(" + x.num + ", java.math.BigDecimal.ZERO)";
			else
				cmp = "cmpFig(" + x.str + ", " + javaChar(f) + ")";
			c = (left ? "-" : "") + cmp + " " + op + " 0";
		} else if (a.numeric && b.numeric) {
			c = "cmpNum(" + a.num + ", " + b.num + ") " + op + " 0";
		} else {
			c = "cmpStr(" + strOf(a) + ", " + strOf(b) + ") " + op + " 0";
		}
		return not ? "!(" + c + ")" : "(" + c + ")";
	}

	private static String strOf(Operand o) {
		if (o.allText != null)
			return javaString(o.allText);
		return o.str;
	}

	// ------------------------------------------------------------------------------------------ IF / PERFORM / GO TO

	private void ifStatement(StringBuilder sb, int ind) {
		String c = condition();
		opt("THEN");
		emit(sb, ind, "if (" + c + ") {");
		branch(sb, ind + 1);
		if (opt("ELSE")) {
			emit(sb, ind, "} else {");
			branch(sb, ind + 1);
		}
		opt("END-IF");
		emit(sb, ind, "}");
	}

	private void branch(StringBuilder sb, int ind) {
		if (at("NEXT") && atWord(pos + 1, "SENTENCE"))
			throw new Syntax(cur(), "unsupported NEXT SENTENCE");
		int before = pos;
		statements(sb, ind);
		if (pos == before && !isPeriod(pos) && !at("ELSE", "END-IF"))
			throw new Syntax(cur(), "statement expected" + found());
	}

	private Para paragraphRef() {
		Token t = cur();
		Para p = paraByName.get(w());
		if (p == null) {
			diag(Errors.UNDEFINED_PARAGRAPH, t, t.getWord());
			pos++;
			return null;
		}
		pos++;
		if (at("OF", "IN")) {
			pos += 2; // section qualifier
		}
		return p;
	}

	private void perform(StringBuilder sb, int ind, Token vt) {
		String call = null;
		boolean paragraph = !atWord(pos + 1, "TIMES") && (paraByName.containsKey(w())
				|| isUserWord(pos) && !isDataName(w()) && !at("RETURN-CODE"));
		if (paragraph) {
			Para from = paragraphRef();
			Para to = from;
			if (at("THRU", "THROUGH")) {
				pos++;
				to = paragraphRef();
			}
			if (from != null && to != null) {
				int last = Math.max(to.last, to.index);
				if (to.index < from.index)
					diag(Errors.CODE_GENERATION_FAILED, vt, "PERFORM THRU range ends before it starts");
				call = "perform(" + from.index + ", " + last + ");";
			} else {
				call = ";";
			}
		}
		boolean testAfter = false;
		if (at("WITH") || at("TEST")) {
			opt("WITH");
			expect("TEST");
			if (opt("AFTER"))
				testAfter = true;
			else
				expect("BEFORE");
		}
		String open;
		String close = "}";
		if (at("UNTIL")) {
			pos++;
			String c = condition();
			if (testAfter) {
				open = "do {";
				close = "} while (!(" + c + "));";
			} else {
				open = "while (!(" + c + ")) {";
			}
		} else if (at("VARYING")) {
			pos++;
			Token vtok = cur();
			Item var = parseReceiver();
			if (var != null && !var.numeric)
				diag(Errors.CODE_GENERATION_FAILED, vtok, "data item " + vtok.getWord() + " is not numeric");
			expect("FROM");
			Operand from = expression();
			requireNumeric(from);
			expect("BY");
			Operand by = expression();
			requireNumeric(by);
			expect("UNTIL");
			String c = condition();
			if (at("AFTER"))
				throw new Syntax(cur(), "unsupported PERFORM VARYING ... AFTER");
			String f = var == null ? "RETURN_CODE" : var.field;
			if (testAfter) {
				open = "for (" + f + ".set(" + from.num + ");; " + f + ".set(add(" + f + ".num(), " + by.num
						+ "))) {";
				close = "if (" + c + ") break; }";
			} else {
				open = "for (" + f + ".set(" + from.num + "); !(" + c + "); " + f + ".set(add(" + f + ".num(), "
						+ by.num + "))) {";
			}
		} else if (!isPeriod(pos) && !isVerb(pos) && !atProcedureEnd() && !ENDERS.contains(w())) {
			Token t = cur();
			Operand n = parseSimpleOperand(true);
			if (n == null || !atWord(pos, "TIMES"))
				throw new Syntax(t, "unsupported PERFORM form at " + t.getWord());
			requireNumeric(n);
			pos++;
			String k = tmp();
			open = "for (long " + k + " = (" + n.num + ").longValue(); " + k + " > 0; " + k + "--) {";
		} else {
			open = null;
		}
		if (call != null) {
			if (open == null) {
				emit(sb, ind, call);
			} else {
				emit(sb, ind, open);
				emit(sb, ind + 1, call);
				emit(sb, ind, close);
			}
			return;
		}
		// inline PERFORM ... END-PERFORM
		if (open == null)
			open = "{";
		emit(sb, ind, open);
		statements(sb, ind + 1);
		if (!opt("END-PERFORM"))
			throw new Syntax(cur(), "END-PERFORM expected" + found());
		emit(sb, ind, close);
	}

	private boolean isDataName(String name) {
		for (Item it : items)
			if (name.equals(it.name))
				return true;
		return false;
	}

	private void goTo(StringBuilder sb, int ind, Token vt) {
		opt("TO");
		if (!isUserWord(pos) && !(tok(pos) != null && tok(pos).getToknum() == 10002))
			throw new Syntax(cur(), "paragraph name expected after GO TO" + found());
		Para p = paragraphRef();
		if (at("DEPENDING") || isUserWord(pos) && !isPeriod(pos))
			throw new Syntax(cur(), "unsupported GO TO ... DEPENDING ON");
		if (p != null)
			emit(sb, ind, "goTo(" + p.index + ");");
	}

	// ------------------------------------------------------------------------------------------ ACCEPT / INITIALIZE

	private void accept(StringBuilder sb, int ind) {
		Item it = parseReceiver();
		String value;
		if (opt("FROM")) {
			Token ft = cur();
			String f = w();
			pos++;
			switch (f) {
			case "COMMAND-LINE":
				value = "commandLineText()";
				break;
			case "ENVIRONMENT": {
				Token nt = cur();
				Operand n = parseSimpleOperand(true);
				if (n == null || n.fig != null || n.numeric && n.item == null)
					throw new Syntax(nt, "environment variable name expected" + found());
				value = "environment(" + (n.item != null ? n.item.field + ".getDisplayString()" : n.str) + ")";
				break;
			}
			case "DATE":
				value = opt("YYYYMMDD") ? "dateTime(\"DATE YYYYMMDD\")" : "dateTime(\"DATE\")";
				break;
			case "DAY":
				value = opt("YYYYDDD") ? "dateTime(\"DAY YYYYDDD\")" : "dateTime(\"DAY\")";
				break;
			case "TIME":
			case "DAY-OF-WEEK":
				value = "dateTime(\"" + f + "\")";
				break;
			case "CONSOLE":
			case "SYSIN":
				value = "readLine()";
				break;
			default:
				throw new Syntax(ft, "unsupported ACCEPT FROM " + ft.getWord());
			}
		} else {
			if (!isPeriod(pos) && !isVerb(pos) && !ENDERS.contains(w()) && !atProcedureEnd())
				throw new Syntax(cur(), "unsupported ACCEPT phrase " + cur().getWord());
			value = "readLine()";
		}
		noConditionalPhrase();
		opt("END-ACCEPT");
		if (it != null)
			emit(sb, ind, it.field + ".moveString(" + value + ");");
	}

	private void initialize(StringBuilder sb, int ind) {
		int n = 0;
		while (isUserWord(pos)) {
			Item it = parseReceiver();
			n++;
			if (it != null)
				emit(sb, ind, it.field + ".initialize();");
		}
		if (n == 0)
			throw new Syntax(cur(), "data name expected after INITIALIZE" + found());
		if (at("REPLACING", "WITH", "TO", "ALL"))
			throw new Syntax(cur(), "unsupported INITIALIZE " + w());
	}

	// ------------------------------------------------------------------------------------------ Java output

	private String javaSource(String className) {
		StringBuilder sb = new StringBuilder();
		sb.append("// Generated by the COBOL compiler stand-in. Do not edit.\n");
		for (int i = 0; i < files.size(); i++)
			sb.append("// #file ").append(i).append(' ').append(commentText(files.get(i))).append('\n');
		sb.append("\n@SuppressWarnings(\"all\")\n");
		sb.append("public class ").append(className).append(" extends ").append(RTS).append("CobolProgram");
		if (debug)
			sb.append(" implements com.veryant.obvivex.debug.Debuggable");
		sb.append(" {\n");
		// tables
		sb.append("\tprivate static final String PROGRAM_NAME = ").append(javaString(programName)).append(";\n");
		sb.append("\tprivate static final String[] FILES = {");
		for (int i = 0; i < files.size(); i++)
			sb.append(i > 0 ? ", " : " ").append(javaString(files.get(i)));
		sb.append(" };\n");
		sb.append("\tprivate static final String[] PARAGRAPHS = {");
		for (int i = 0; i < paras.size(); i++)
			sb.append(i > 0 ? ", " : " ").append(javaString(paras.get(i).name));
		sb.append(" };\n");
		sb.append("\tprivate static final int[] PARAGRAPH_LINES = {");
		for (int i = 0; i < paras.size(); i++)
			sb.append(i > 0 ? ", " : " ").append(paras.get(i).tok.getFLN());
		sb.append(" };\n");
		sb.append("\tprivate static final int[] PARAGRAPH_FILES = {");
		for (int i = 0; i < paras.size(); i++)
			sb.append(i > 0 ? ", " : " ").append(fileIdx(paras.get(i).tok));
		sb.append(" };\n");
		sb.append("\tprivate static final int[] STATEMENT_LINES = {");
		for (int i = 0; i < statementLines.size(); i++)
			sb.append(i > 0 ? ", " : " ").append(statementLines.get(i));
		sb.append(" };\n\n");
		// data
		for (Item it : items) {
			sb.append("\t/** ").append(String.format("%02d", it.level)).append(' ').append(it.shownName);
			if (it.pic != null)
				sb.append(" PIC ").append(it.pic);
			sb.append(" */\n");
			sb.append("\tprivate final ").append(RTS).append("DataItem ").append(it.field).append(" = new ")
					.append(RTS).append("DataItem(").append(javaString(it.shownName)).append(", ").append(it.level)
					.append(", ");
			String parent = it.parent == null ? "null" : it.parent.field;
			if (it.children.isEmpty())
				sb.append(javaString(it.pic)).append(", ").append(parent).append(", ").append(it.offset);
			else
				sb.append(parent).append(", ").append(it.offset).append(", ").append(it.length);
			sb.append(");\n");
		}
		sb.append("\tprivate final ").append(RTS).append("DataItem[] TOP = {");
		for (int i = 0; i < tops.size(); i++)
			sb.append(i > 0 ? ", " : " ").append(tops.get(i).field);
		sb.append(" };\n\n");
		// constructor: VALUE clauses
		sb.append("\tpublic ").append(className).append("() {\n");
		for (Item it : items) {
			if (it.value == null)
				continue;
			line(sb, 2, it.valueTok);
			if (it.value.item != null) // cannot happen: identifiers are not parsed in VALUE
				continue;
			emit(sb, 2, moveCode(it.value, it));
		}
		sb.append("\t\t// #end\n\t}\n\n");
		// contract
		sb.append("\tpublic static void main(String[] args) {\n\t\t").append(RTS)
				.append("CobolProgram.setCommandLine(args);\n\t\tnew ").append(className)
				.append("().execute();\n\t}\n\n");
		sb.append("\t@Override\n\tpublic String getProgramName() {\n\t\treturn PROGRAM_NAME;\n\t}\n\n");
		sb.append("\t@Override\n\tpublic String[] getFileNames() {\n\t\treturn FILES.clone();\n\t}\n\n");
		sb.append("\t@Override\n\tpublic ").append(RTS)
				.append("DataItem[] getDataItems() {\n\t\treturn TOP.clone();\n\t}\n\n");
		sb.append("\t@Override\n\tpublic String[] getParagraphNames() {\n\t\treturn PARAGRAPHS.clone();\n\t}\n\n");
		sb.append("\t@Override\n\tpublic int[] getParagraphLines() {\n\t\treturn PARAGRAPH_LINES.clone();\n\t}\n\n");
		sb.append("\t@Override\n\tpublic int[] getParagraphFileIndexes() {\n\t\treturn PARAGRAPH_FILES.clone();\n\t}\n\n");
		sb.append("\t@Override\n\tpublic int[] getStatementLines() {\n\t\treturn STATEMENT_LINES.clone();\n\t}\n\n");
		// execute and the paragraph driver
		sb.append("\t@Override\n\tpublic void execute() {\n");
		if (debug)
			sb.append("\t\t").append(RTS).append("Debug.enterProgram(this);\n");
		sb.append("\t\ttry {\n\t\t\trun(-1, -2);\n\t\t} catch (").append(RTS).append("CobolProgram.GoBack e) {\n\t\t}");
		if (debug)
			sb.append(" finally {\n\t\t\t").append(RTS).append("Debug.exitProgram(this);\n\t\t}");
		sb.append("\n\t}\n\n");
		sb.append("\t/** Runs paragraph p (-1 = the statements before the first paragraph) and the following ones\n"
				+ "\t *  up to the end of paragraph end; GO TO jumps, running off the last paragraph returns. */\n");
		sb.append("\tprivate void run(int p, int end) {\n\t\tfor (;;) {\n\t\t\ttry {\n\t\t\t\tparagraph(p);\n"
				+ "\t\t\t\tif (p == end)\n\t\t\t\t\treturn;\n\t\t\t\tp++;\n\t\t\t\tif (p >= PARAGRAPHS.length)\n"
				+ "\t\t\t\t\tgoBack();\n\t\t\t} catch (" + RTS + "GoTo g) {\n\t\t\t\tp = g.getParagraphIndex();\n"
				+ "\t\t\t\tif (p < -1 || p >= PARAGRAPHS.length)\n\t\t\t\t\tthrow g;\n\t\t\t}\n\t\t}\n\t}\n\n");
		sb.append("\t/** PERFORM of paragraphs from..to. */\n\tprivate void perform(int from, int to) {\n");
		if (debug)
			sb.append("\t\t").append(RTS).append("Debug.enterParagraph(this, PARAGRAPHS[from]);\n\t\ttry {\n\t");
		sb.append("\t\trun(from, to);\n");
		if (debug)
			sb.append("\t\t} finally {\n\t\t\t").append(RTS)
					.append("Debug.exitParagraph(this, PARAGRAPHS[from]);\n\t\t}\n");
		sb.append("\t}\n\n");
		sb.append("\tprivate void paragraph(int i) {\n\t\tswitch (i) {\n\t\tcase -1:\n\t\t\tp_();\n\t\t\tbreak;\n");
		for (int i = 0; i < paras.size(); i++)
			sb.append("\t\tcase ").append(i).append(":\n\t\t\tp").append(i).append("();\n\t\t\tbreak;\n");
		sb.append("\t\tdefault:\n\t\t\tthrow new IllegalArgumentException(\"paragraph \" + i);\n\t\t}\n\t}\n\n");
		sb.append("\t/** Statements before the first paragraph. */\n\tprivate void p_() {\n").append(prologue)
				.append("\t\t// #end\n\t}\n");
		for (int i = 0; i < paras.size(); i++) {
			Para p = paras.get(i);
			sb.append("\n\t/** ").append(p.section ? "Section " : "Paragraph ").append(p.shownName)
					.append(" */\n\tprivate void p").append(i).append("() {\n").append(p.body)
					.append("\t\t// #end\n\t}\n");
		}
		sb.append("}\n");
		return sb.toString();
	}

	static String javaString(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			default:
				if (c < 0x20 || c >= 0x7F && c <= 0xFF)
					sb.append(String.format("\\%03o", (int) c)); // octal: \\u escapes would be read by javac early
				else if (c > 0xFF)
					sb.append("\" + (char) 0x").append(Integer.toHexString(c)).append(" + \"");
				else
					sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/**
	 * Text safe inside a // comment: a backslash is written as the escape \u005c (javac would otherwise read
	 * "\\u..." in a Windows path as a Unicode escape); SMAPGenerator decodes it.
	 */
	static String commentText(String s) {
		return s.replace("\\", "\\u005c").replace('\n', ' ').replace('\r', ' ');
	}

	private static String javaChar(char c) {
		if (c == '\'' || c == '\\')
			return "'\\" + c + "'";
		if (c < 0x20 || c > 0x7E)
			return "(char) " + (int) c;
		return "'" + c + "'";
	}
}
