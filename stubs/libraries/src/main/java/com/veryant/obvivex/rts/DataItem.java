// Stand-in for the outside COBOL runtime (com.veryant.obvivex.rts): one WORKING-STORAGE data item
// (group, PIC X or numeric display PIC S9/V9) stored as bytes of its record.
package com.veryant.obvivex.rts;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A data item. Every item of one 01/77 record shares the record's byte array; a group is the
 * concatenation of its children. Numeric display items hold one ASCII digit per byte; a negative
 * signed value has its last digit byte in 'p'..'y' (0x70 | digit, trailing embedded sign).
 */
public class DataItem {
	public static final int GROUP = 1;
	public static final int ALPHANUMERIC = 3;
	public static final int NUMERIC = 4;

	private final String name;
	private final int level;
	private final String picture;
	private final DataItem parent;
	private final List<DataItem> children = new ArrayList<>();
	private final int type;
	private final int digits; // numeric: total digits
	private final int scale; // numeric: digits after the implied point
	private final boolean signed;
	private final byte[] buf;
	private final int offset;
	private final int length;

	/**
	 * Creates a group item of the given length. A top-level item (parent null) gets its own storage,
	 * filled with spaces; otherwise the item occupies [offset, offset+length) of its 01/77 record
	 * (offset counted from the start of the record), inside its parent.
	 */
	public DataItem(String name, int level, DataItem parent, int offset, int length) {
		this(name, level, null, parent, offset, length, GROUP, 0, 0, false);
	}

	/**
	 * Creates an elementary item with a picture made of X, A, 9, S and V (repeat counts allowed, e.g.
	 * S9(5)V99 or X(10)). Numeric items start at zero, alphanumeric items at spaces.
	 */
	public DataItem(String name, int level, String picture, DataItem parent, int offset) {
		this(name, level, picture, parent, offset, Pic.parse(picture));
	}

	private DataItem(String name, int level, String picture, DataItem parent, int offset, Pic p) {
		this(name, level, picture, parent, offset, p.length, p.numeric ? NUMERIC : ALPHANUMERIC, p.digits,
				p.scale, p.signed);
		if (type == NUMERIC)
			set(BigDecimal.ZERO);
	}

	private DataItem(String name, int level, String picture, DataItem parent, int offset, int length, int type,
			int digits, int scale, boolean signed) {
		this.name = name;
		this.level = level;
		this.picture = picture;
		this.parent = parent;
		this.type = type;
		this.digits = digits;
		this.scale = scale;
		this.signed = signed;
		this.length = length;
		if (parent == null) {
			this.buf = new byte[length];
			this.offset = 0;
			java.util.Arrays.fill(buf, (byte) ' ');
		} else {
			if (offset < parent.offset || offset + length > parent.offset + parent.length)
				throw new IllegalArgumentException("item " + name + " does not fit in " + parent.name);
			this.buf = parent.buf;
			this.offset = offset;
			parent.children.add(this);
		}
	}

	// ---------------------------------------------------------------- debugger / contract surface

	public String getName() {
		return name;
	}

	public int getLevel() {
		return level;
	}

	/** The picture as written (null for groups). */
	public String getPicture() {
		return picture;
	}

	public DataItem getParent() {
		return parent;
	}

	/** The subordinate items in declaration order; never null. */
	public DataItem[] getChildren() {
		return children.toArray(new DataItem[0]);
	}

	/** 1 = group, 3 = alphanumeric, 4 = numeric display. */
	public int getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	/** Offset of the item inside its 01/77 record. */
	public int getOffset() {
		return offset;
	}

	public boolean isNumeric() {
		return type == NUMERIC;
	}

	public int getDigits() {
		return digits;
	}

	public int getScale() {
		return scale;
	}

	public boolean isSigned() {
		return signed;
	}

	/** A copy of the storage bytes (ISO-8859-1). */
	public byte[] getBytes() {
		byte[] b = new byte[length];
		System.arraycopy(buf, offset, b, 0, length);
		return b;
	}

	/** The value as DISPLAY prints it: digits (with a leading + or - when signed) or the characters. */
	public String getDisplayString() {
		if (type != NUMERIC)
			return new String(buf, offset, length, StandardCharsets.ISO_8859_1);
		String d = getDigitString();
		if (!signed)
			return d;
		return (isNegative() ? "-" : "+") + d;
	}

	/**
	 * Assignment as a MOVE of the text. Returns false and leaves the item unchanged when the text does
	 * not fit: not a number for a numeric item (or too many digits, or negative into unsigned), or
	 * longer than an alphanumeric/group item.
	 */
	public boolean setValue(String text) {
		if (text == null)
			return false;
		if (type == NUMERIC) {
			BigDecimal v;
			try {
				v = new BigDecimal(text.trim());
			} catch (NumberFormatException e) {
				return false;
			}
			if (v.signum() < 0 && !signed)
				return false;
			BigDecimal s = v.stripTrailingZeros();
			if (s.scale() > scale)
				return false;
			if (v.abs().setScale(0, RoundingMode.DOWN).toPlainString().replaceFirst("^0+", "").length() > digits
					- scale)
				return false;
			set(v);
			return true;
		}
		if (text.length() > length)
			return false;
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) > 0xFF)
				return false;
		moveString(text);
		return true;
	}

	// ---------------------------------------------------------------- used by the generated code

	/** Numeric value; for non-numeric items the digits contained in the data (non-digits count 0). */
	public BigDecimal num() {
		if (type != NUMERIC)
			return toNumber(getDisplayString());
		BigInteger u = BigInteger.ZERO;
		for (int i = 0; i < length; i++)
			u = u.multiply(BigInteger.TEN).add(BigInteger.valueOf(digitAt(i)));
		if (isNegative())
			u = u.negate();
		return new BigDecimal(u, scale);
	}

	/** The digits of a numeric item without sign or point (its characters for other items). */
	public String getDigitString() {
		if (type != NUMERIC)
			return getDisplayString();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append((char) ('0' + digitAt(i)));
		return sb.toString();
	}

	/** MOVE of a number (truncating), e.g. MOVE 5 TO X, COMPUTE, ADD ... */
	public void set(BigDecimal v) {
		set(v, false);
	}

	/**
	 * Stores a number: decimal-aligned, high-order digits truncated, low-order digits truncated or
	 * rounded (ROUNDED), sign dropped for unsigned items. A null value (e.g. division by zero) leaves
	 * the item unchanged. Into an alphanumeric or group item the unsigned digits are moved.
	 */
	public void set(BigDecimal v, boolean rounded) {
		if (v == null)
			return;
		if (type != NUMERIC) {
			moveString(v.abs().toPlainString().replace(".", ""));
			return;
		}
		BigDecimal r = v.setScale(scale, rounded ? RoundingMode.HALF_UP : RoundingMode.DOWN);
		BigInteger u = r.unscaledValue();
		boolean neg = u.signum() < 0 && signed;
		String s = u.abs().toString();
		if (s.length() > digits)
			s = s.substring(s.length() - digits);
		int pad = digits - s.length();
		for (int i = 0; i < length; i++)
			buf[offset + i] = (byte) (i < pad ? '0' : s.charAt(i - pad));
		if (neg && !allZero())
			buf[offset + length - 1] = (byte) (0x70 | (buf[offset + length - 1] & 0x0F));
	}

	/**
	 * MOVE of alphanumeric text. Alphanumeric and group items: left-justified, padded with spaces,
	 * truncated on the right. Numeric items: the text's numeric value when it is a number, otherwise
	 * its digits as an integer.
	 */
	public void moveString(String s) {
		if (type == NUMERIC) {
			set(toNumber(s));
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < length; i++)
			buf[offset + i] = i < b.length ? b[i] : (byte) ' ';
	}

	/** MOVE item TO this. */
	public void move(DataItem src) {
		if (type == NUMERIC && src.type == NUMERIC)
			set(src.num());
		else if (src.type == NUMERIC)
			moveString(src.getDigitString());
		else
			moveString(src.getDisplayString());
	}

	/**
	 * MOVE of a figurative constant: ZERO stores 0 into numeric items, any other constant (or ZERO into
	 * alphanumeric/group items) fills every byte with the character.
	 */
	public void fill(char c) {
		if (type == NUMERIC && c == '0') {
			set(BigDecimal.ZERO);
			return;
		}
		for (int i = 0; i < length; i++)
			buf[offset + i] = (byte) c;
	}

	/** Sets the item back to zero (numeric) or spaces (otherwise), elementary items of groups alike. */
	public void initialize() {
		if (children.isEmpty()) {
			fill(type == NUMERIC ? '0' : ' ');
		} else {
			for (DataItem c : children)
				c.initialize();
		}
	}

	@Override
	public String toString() {
		return name + "=" + getDisplayString();
	}

	// ---------------------------------------------------------------- helpers

	private int digitAt(int i) {
		int b = buf[offset + i] & 0xFF;
		int d = b & 0x0F;
		return d > 9 ? 0 : d;
	}

	private boolean isNegative() {
		return signed && length > 0 && (buf[offset + length - 1] & 0xF0) == 0x70;
	}

	private boolean allZero() {
		for (int i = 0; i < length; i++)
			if (digitAt(i) != 0)
				return false;
		return true;
	}

	static BigDecimal toNumber(String s) {
		String t = s.trim();
		try {
			return new BigDecimal(t.startsWith("+") ? t.substring(1) : t);
		} catch (NumberFormatException e) {
			StringBuilder d = new StringBuilder();
			for (int i = 0; i < s.length(); i++)
				if (Character.isDigit(s.charAt(i)))
					d.append(s.charAt(i));
			return d.length() == 0 ? BigDecimal.ZERO : new BigDecimal(d.toString());
		}
	}

	/**
	 * A parsed picture string: X/A/9 with repeat counts, a leading S and one V. Anything else
	 * (edited pictures, P, S not first, S or V with X/A) is refused with IllegalArgumentException;
	 * the compiler reports such a picture as unsupported.
	 */
	public static final class Pic {
		public boolean numeric;
		public boolean signed;
		public int digits;
		public int scale;
		public int length;

		public static Pic parse(String picture) {
			Pic p = new Pic();
			String s = picture.toUpperCase(java.util.Locale.ROOT);
			boolean point = false;
			boolean alpha = false;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				int n = 1;
				if (i + 1 < s.length() && s.charAt(i + 1) == '(') {
					int close = s.indexOf(')', i);
					if (close < 0)
						throw new IllegalArgumentException("bad picture " + picture);
					n = Integer.parseInt(s.substring(i + 2, close).trim());
					if (n <= 0)
						throw new IllegalArgumentException("bad picture " + picture);
					i = close;
				}
				switch (c) {
				case 'S':
					if (i != 0 || p.signed)
						throw new IllegalArgumentException("bad picture " + picture);
					p.signed = true;
					break;
				case 'V':
					if (point)
						throw new IllegalArgumentException("bad picture " + picture);
					point = true;
					break;
				case '9':
					p.digits += n;
					if (point)
						p.scale += n;
					p.length += n;
					break;
				case 'X':
				case 'A':
					alpha = true;
					p.length += n;
					break;
				default:
					throw new IllegalArgumentException("unsupported picture " + picture);
				}
			}
			if (p.length == 0 || alpha && (p.signed || point))
				throw new IllegalArgumentException("unsupported picture " + picture);
			p.numeric = !alpha;
			if (alpha) {
				p.digits = 0;
				p.scale = 0;
			}
			return p;
		}
	}
}
