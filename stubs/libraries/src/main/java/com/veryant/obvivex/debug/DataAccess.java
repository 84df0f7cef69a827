// Stand-in for the outside COBOL runtime's debugger (com.veryant.obvivex.debug): finds data items by their
// COBOL names and formats their values for the debugger protocol.
package com.veryant.obvivex.debug;

import com.veryant.debugger.protocol.MessageIds;
import com.veryant.debugger.protocol.NumericConstant;
import com.veryant.debugger.protocol.NumericOperation;
import com.veryant.debugger.protocol.Operand;
import com.veryant.debugger.protocol.VariableIdentifier;
import com.veryant.obvivex.rts.CobolProgram;
import com.veryant.obvivex.rts.DataItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Name resolution and value formatting over a program's data items. */
final class DataAccess {
	private DataAccess() {
	}

	/** A resolved reference: the item plus the 0-based slice selected by reference modification. */
	static final class Ref {
		final int rc;
		final DataItem item;
		final int start;
		final int length;

		Ref(int rc, DataItem item, int start, int length) {
			this.rc = rc;
			this.item = item;
			this.start = start;
			this.length = length;
		}

		boolean ok() {
			return rc == MessageIds.RC_OK;
		}

		boolean whole() {
			return start == 0 && length == item.getLength();
		}

		byte[] bytes() {
			byte[] all = item.getBytes();
			if (whole())
				return all;
			byte[] b = new byte[length];
			System.arraycopy(all, start, b, 0, length);
			return b;
		}

		/** DISPLAY form of the whole item; the characters of the slice for a reference modification. */
		String text() {
			return whole() ? item.getDisplayString() : new String(bytes(), StandardCharsets.ISO_8859_1);
		}
	}

	private static Ref error(int rc) {
		return new Ref(rc, null, 0, 0);
	}

	/**
	 * Resolves "NAME [OF|IN QUAL]..." in the program. A name may carry the IDE's "PROGRAM." prefix.
	 * With lenient set, an ambiguous name resolves to the first match in declaration order.
	 */
	static Ref resolve(CobolProgram p, VariableIdentifier vid, boolean lenient) {
		if (p == null || vid == null)
			return error(MessageIds.RC_UNAVAILABLE);
		String text = vid.getOfName() != null ? vid.getOfName() : vid.getFullName();
		if (text == null)
			return error(MessageIds.RC_UNKNOWN);
		List<String> parts = splitQualified(text);
		if (parts.isEmpty())
			return error(MessageIds.RC_UNKNOWN);
		List<DataItem> found = find(p, parts);
		if (found.isEmpty())
			return error(MessageIds.RC_UNKNOWN);
		if (found.size() > 1 && !lenient)
			return error(MessageIds.RC_AMBIGUOUS);
		DataItem item = found.get(0);
		// This runtime has no OCCURS, so no item can take a subscript.
		if (!vid.getSubscripts().isEmpty())
			return error(MessageIds.RC_CANNOT_ACCESS);
		int start = 0;
		int length = item.getLength();
		if (vid.getRefModStart() != null) {
			BigDecimal s = eval(p, vid.getRefModStart());
			BigDecimal l = vid.getRefModLength() == null ? null : eval(p, vid.getRefModLength());
			if (s == null || (vid.getRefModLength() != null && l == null))
				return error(MessageIds.RC_CANNOT_ACCESS);
			int s1;
			int len;
			try {
				s1 = s.setScale(0, RoundingMode.DOWN).intValueExact();
				len = l == null ? item.getLength() - s1 + 1 : l.setScale(0, RoundingMode.DOWN).intValueExact();
			} catch (ArithmeticException ex) {
				return error(MessageIds.RC_CANNOT_ACCESS);
			}
			if (s1 < 1 || s1 > item.getLength() || len < 1 || s1 - 1 + len > item.getLength())
				return error(MessageIds.RC_CANNOT_ACCESS);
			start = s1 - 1;
			length = len;
		}
		return new Ref(MessageIds.RC_OK, item, start, length);
	}

	/** "A OF B IN C" gives [A, B, C]; each part loses an IDE "PROGRAM." prefix. */
	static List<String> splitQualified(String text) {
		List<String> parts = new ArrayList<>();
		String[] tokens = text.trim().split("\\s+");
		boolean expectName = true;
		for (String tk : tokens) {
			if (tk.isEmpty())
				continue;
			if (!expectName && (tk.equalsIgnoreCase("OF") || tk.equalsIgnoreCase("IN"))) {
				expectName = true;
				continue;
			}
			if (!expectName)
				break; // anything after the name that is not a qualifier (e.g. "(1)") is ignored here
			int dot = tk.lastIndexOf('.');
			if (dot >= 0)
				tk = tk.substring(dot + 1);
			int par = tk.indexOf('(');
			if (par >= 0)
				tk = tk.substring(0, par);
			if (tk.isEmpty())
				break;
			parts.add(tk.toUpperCase(Locale.ROOT));
			expectName = false;
		}
		return parts;
	}

	/** Items named parts[0] whose ancestors include parts[1], parts[2], ... in that order, upwards. */
	static List<DataItem> find(CobolProgram p, List<String> parts) {
		List<DataItem> out = new ArrayList<>();
		DataItem[] top = p.getDataItems();
		if (top != null)
			for (DataItem d : top)
				collect(d, parts, out);
		return out;
	}

	private static void collect(DataItem d, List<String> parts, List<DataItem> out) {
		if (d == null)
			return;
		if (d.getName() != null && d.getName().equalsIgnoreCase(parts.get(0)) && qualifiersMatch(d, parts))
			out.add(d);
		for (DataItem c : d.getChildren())
			collect(c, parts, out);
	}

	private static boolean qualifiersMatch(DataItem d, List<String> parts) {
		DataItem a = d.getParent();
		for (int i = 1; i < parts.size(); i++) {
			while (a != null && (a.getName() == null || !a.getName().equalsIgnoreCase(parts.get(i))))
				a = a.getParent();
			if (a == null)
				return false;
			a = a.getParent();
		}
		return true;
	}

	/** Value of a subscript or reference-modification expression, or null if it cannot be computed. */
	static BigDecimal eval(CobolProgram p, Operand op) {
		try {
			if (op instanceof NumericConstant)
				return ((NumericConstant) op).getDecimal();
			if (op instanceof VariableIdentifier) {
				Ref r = resolve(p, (VariableIdentifier) op, false);
				if (!r.ok())
					return null;
				return new BigDecimal(r.text().trim());
			}
			if (op instanceof NumericOperation) {
				NumericOperation o = (NumericOperation) op;
				BigDecimal a = eval(p, o.getLeft());
				BigDecimal b = eval(p, o.getRight());
				if (a == null || b == null || o.getOperator() == null)
					return null;
				switch (o.getOperator().getSymbol()) {
				case "+":
					return a.add(b);
				case "-":
					return a.subtract(b);
				case "*":
					return a.multiply(b);
				case ":":
				case "/":
					return b.signum() == 0 ? null : a.divide(b, 0, RoundingMode.DOWN);
				default:
					return null;
				}
			}
		} catch (NumberFormatException | ArithmeticException ex) {
			return null;
		}
		return null;
	}

	/** Two upper-case hex digits per byte. */
	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
		}
		return sb.toString().toUpperCase(Locale.ROOT);
	}

	/** Bytes from hex digits (spaces ignored), or null when the text is not an even run of hex digits. */
	static byte[] fromHex(String s) {
		if (s == null)
			return null;
		String t = s.replaceAll("\\s+", "");
		if (t.length() % 2 != 0)
			return null;
		byte[] b = new byte[t.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(t.charAt(2 * i), 16);
			int lo = Character.digit(t.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				return null;
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}

	/**
	 * Hex dump, 16 bytes a line: "OOOO: HH HH ... - [text]". The IDE reads the hex digits between
	 * the ':' and the first '-' or '['.
	 *
	 * @param startOffset 1-based offset of the first byte shown (values below 1 mean 1)
	 * @param maxLength   bytes shown; 0 or less = all
	 */
	static String hexDump(byte[] b, int startOffset, int maxLength) {
		int from = Math.max(startOffset, 1) - 1;
		if (from >= b.length)
			return "";
		int to = maxLength > 0 ? Math.min(b.length, from + maxLength) : b.length;
		StringBuilder sb = new StringBuilder();
		for (int line = from; line < to; line += 16) {
			if (line > from)
				sb.append('\n');
			sb.append(String.format("%04X:", line));
			StringBuilder chars = new StringBuilder();
			for (int i = line; i < line + 16; i++) {
				if (i < to) {
					int v = b[i] & 0xFF;
					sb.append(' ').append(Character.toUpperCase(Character.forDigit(v >> 4, 16)))
							.append(Character.toUpperCase(Character.forDigit(v & 0xF, 16)));
					chars.append(v >= 0x20 && v < 0x7F && v != '$' ? (char) v : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append(" - [").append(chars).append(']');
		}
		return sb.toString();
	}

	/**
	 * The tree value "type$occurs$hexdump$text" of an item (occurs is always empty: no OCCURS here).
	 */
	static String treeValue(DataItem d, int hexStart, int hexMax, int maxText) {
		String text = d.getDisplayString();
		if (text == null)
			text = "";
		if (maxText > 0 && text.length() > maxText)
			text = text.substring(0, maxText);
		return d.getType() + "$$" + hexDump(d.getBytes(), hexStart, hexMax) + "$" + text;
	}
}
