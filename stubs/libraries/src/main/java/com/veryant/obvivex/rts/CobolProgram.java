// Stand-in for the outside COBOL runtime (com.veryant.obvivex.rts): base class of every program the
// compiler stand-in generates, with the helpers the generated statements call.
package com.veryant.obvivex.rts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** A compiled COBOL program. */
public abstract class CobolProgram {
	private static volatile String[] commandLine = new String[0];
	private static BufferedReader stdin;

	/** Precision of intermediate results of divisions and exponentiations. */
	private static final MathContext MC = new MathContext(34);

	/** The RETURN-CODE special register; STOP RUN exits the JVM with its value. */
	protected final DataItem RETURN_CODE = new DataItem("RETURN-CODE", 77, "S9(9)", null, 0);

	/** PROGRAM-ID, upper case. */
	public abstract String getProgramName();

	/**
	 * Absolute paths of the sources compiled into the program: [0] = main file, then the COPY files.
	 * The index is the "file index" of the debug hooks.
	 */
	public abstract String[] getFileNames();

	/** Top-level (01/77) items in declaration order. */
	public abstract DataItem[] getDataItems();

	/** Paragraph (and section) names in source order. */
	public abstract String[] getParagraphNames();

	/** 1-based line of each paragraph header (in the file given by {@link #getParagraphFileIndexes()}). */
	public abstract int[] getParagraphLines();

	/**
	 * File index (into {@link #getFileNames()}) of each paragraph header: 0 for the main file, another
	 * index for paragraphs brought in by COPY. The generated programs override this default (all 0).
	 */
	public int[] getParagraphFileIndexes() {
		return new int[getParagraphNames().length];
	}

	/**
	 * Lines of the main file's statements (programs compiled with -d/-dx): positive for a statement of a
	 * paragraph itself, negative for one inside another statement (IF, inline PERFORM, ...); null when
	 * not known.
	 */
	public int[] getStatementLines() {
		return null;
	}

	/**
	 * Runs the PROCEDURE DIVISION; returns at GOBACK or at its end. STOP RUN ends the JVM via
	 * System.exit(RETURN-CODE).
	 */
	public abstract void execute();

	public static String[] getCommandLine() {
		return commandLine.clone();
	}

	public static void setCommandLine(String[] args) {
		commandLine = args == null ? new String[0] : args.clone();
	}

	/** Current value of RETURN-CODE. */
	public int getReturnCode() {
		return RETURN_CODE.num().intValue();
	}

	// ---------------------------------------------------------------- control flow

	/** Thrown by GOBACK (and at the end of the PROCEDURE DIVISION) to leave {@link #execute()}. */
	protected static final class GoBack extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public GoBack() {
			super(null, null, false, false);
		}
	}

	/** GO TO: continues with the paragraph of the given index. */
	protected static void goTo(int paragraphIndex) {
		throw new GoTo(paragraphIndex);
	}

	/** GOBACK. */
	protected static void goBack() {
		throw new GoBack();
	}

	/** STOP RUN. */
	protected void stopRun() {
		System.out.flush();
		System.exit(getReturnCode());
	}

	// ---------------------------------------------------------------- DISPLAY / ACCEPT

	/** DISPLAY of the already converted operands, with or without a new line. */
	protected static void display(boolean newLine, String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts)
			sb.append(p);
		if (newLine)
			System.out.println(sb);
		else
			System.out.print(sb);
		System.out.flush();
	}

	/** The command-line arguments joined with spaces. */
	protected static String commandLineText() {
		return String.join(" ", commandLine);
	}

	/** An environment variable, or spaces (empty) when it is not set. */
	protected static String environment(String name) {
		String v = System.getenv(name.trim());
		return v == null ? "" : v;
	}

	/** ACCEPT x FROM DATE / DATE YYYYMMDD / DAY / DAY YYYYDDD / TIME / DAY-OF-WEEK. */
	protected static String dateTime(String what) {
		LocalDateTime now = LocalDateTime.now();
		switch (what) {
		case "DATE":
			return now.format(DateTimeFormatter.ofPattern("yyMMdd"));
		case "DATE YYYYMMDD":
			return now.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
		case "DAY":
			return now.format(DateTimeFormatter.ofPattern("yyDDD"));
		case "DAY YYYYDDD":
			return now.format(DateTimeFormatter.ofPattern("yyyyDDD"));
		case "DAY-OF-WEEK":
			return String.valueOf(now.getDayOfWeek().getValue());
		default: // TIME
			return now.format(DateTimeFormatter.ofPattern("HHmmss")) + String.format("%02d", now.getNano() / 10000000);
		}
	}

	/** ACCEPT x (from the standard input); an empty string at end of input. */
	protected static synchronized String readLine() {
		try {
			if (stdin == null)
				stdin = new BufferedReader(new InputStreamReader(System.in));
			String s = stdin.readLine();
			return s == null ? "" : s;
		} catch (IOException e) {
			return "";
		}
	}

	// ---------------------------------------------------------------- arithmetic (null = size error)

	protected static BigDecimal add(BigDecimal a, BigDecimal b) {
		return a == null || b == null ? null : a.add(b);
	}

	protected static BigDecimal sub(BigDecimal a, BigDecimal b) {
		return a == null || b == null ? null : a.subtract(b);
	}

	protected static BigDecimal mul(BigDecimal a, BigDecimal b) {
		return a == null || b == null ? null : a.multiply(b);
	}

	/** Division; null when dividing by zero (the receiving item is then left unchanged). */
	protected static BigDecimal div(BigDecimal a, BigDecimal b) {
		if (a == null || b == null || b.signum() == 0)
			return null;
		return a.divide(b, MC);
	}

	protected static BigDecimal neg(BigDecimal a) {
		return a == null ? null : a.negate();
	}

	protected static BigDecimal pow(BigDecimal a, BigDecimal b) {
		if (a == null || b == null)
			return null;
		try {
			if (b.signum() >= 0 && b.stripTrailingZeros().scale() <= 0)
				return a.pow(b.intValueExact(), MC);
			if (a.signum() == 0 && b.signum() < 0)
				return null;
			return new BigDecimal(Math.pow(a.doubleValue(), b.doubleValue()), MC);
		} catch (ArithmeticException | NumberFormatException e) {
			return null;
		}
	}

	/** DIVIDE ... REMAINDER: dividend - divisor * quotient, the quotient as stored in its item. */
	protected static BigDecimal remainder(BigDecimal dividend, BigDecimal divisor, DataItem quotient) {
		if (dividend == null || divisor == null || divisor.signum() == 0)
			return null;
		return dividend.subtract(divisor.multiply(quotient.num()));
	}

	// ---------------------------------------------------------------- comparisons

	protected static int cmpNum(BigDecimal a, BigDecimal b) {
		if (a == null || b == null)
			return a == b ? 0 : (a == null ? -1 : 1);
		return a.compareTo(b);
	}

	/** Alphanumeric comparison, the shorter operand padded with spaces. */
	protected static int cmpStr(String a, String b) {
		int n = Math.max(a.length(), b.length());
		for (int i = 0; i < n; i++) {
			char x = i < a.length() ? a.charAt(i) : ' ';
			char y = i < b.length() ? b.charAt(i) : ' ';
			if (x != y)
				return x < y ? -1 : 1;
		}
		return 0;
	}

	/** Comparison with a figurative constant (every character is c). */
	protected static int cmpFig(String a, char c) {
		for (int i = 0; i < a.length(); i++) {
			char x = a.charAt(i);
			if (x != c)
				return x < c ? -1 : 1;
		}
		return 0;
	}

	/** Class condition NUMERIC. */
	protected static boolean isNumeric(DataItem d) {
		String s = d.isNumeric() ? d.getDigitString() : d.getDisplayString();
		if (s.isEmpty())
			return false;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) < '0' || s.charAt(i) > '9')
				return false;
		return true;
	}

	/** Class condition ALPHABETIC (letters and spaces). */
	protected static boolean isAlphabetic(DataItem d) {
		String s = d.getDisplayString();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != ' ' && !(c >= 'A' && c <= 'Z') && !(c >= 'a' && c <= 'z'))
				return false;
		}
		return true;
	}

	/** A numeric literal as written. */
	protected static BigDecimal lit(String s) {
		return new BigDecimal(s);
	}
}
