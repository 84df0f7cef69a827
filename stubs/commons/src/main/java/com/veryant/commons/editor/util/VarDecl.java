// Stand-in for the outside editor toolkit (com.veryant.commons.editor): a COBOL data item in the program tree.
package com.veryant.commons.editor.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A data item (fragment type 13): a level 01-49/66/77 item, a 78 constant, an 88 condition name,
 * a REPOSITORY class entry, or the SELF/SUPER pseudo-variables used for object completion. Its
 * start and end line are both the line of its name.
 */
public class VarDecl extends IsFragment {

	/** Control names in the order of their graphic control type codes 1..20. */
	private static final String[] CONTROL_TYPES = { "LABEL", "ENTRY-FIELD", "PUSH-BUTTON", "CHECK-BOX",
			"RADIO-BUTTON", "SCROLL-BAR", "LIST-BOX", "COMBO-BOX", "FRAME", "TAB-CONTROL", "BAR", "GRID",
			"BITMAP", "TREE-VIEW", "WEB-BROWSER", "OLE", "STATUS-BAR", "SLIDER", "JAVA-BEAN", "DATE-ENTRY" };

	private final String qualifiedName;
	private final int level;
	private final String typeName;
	private final String picture;
	private final String usage;
	private final String value;
	private final boolean filler;
	private final boolean objectReference;
	private boolean isStatic;
	private int offset = -1;

	/**
	 * @param parent        the enclosing section or group item; null for a detached item
	 * @param name          the item name (lower case)
	 * @param startLine     0-based line of the name
	 * @param qualifiedName the enclosing group names, nearest first, joined by " - "; or null
	 * @param level         the level number
	 * @param typeName      the class name of an object reference, or the item's type name
	 * @param picture       PIC string or null
	 * @param usage         USAGE text or null
	 * @param value         VALUE text or null
	 * @param isFiller      true for FILLER
	 * @param isObjectReference true for USAGE OBJECT REFERENCE items
	 */
	public VarDecl(IsFragment parent, String name, int startLine, String qualifiedName, int level, String typeName,
			String picture, String usage, String value, boolean isFiller, boolean isObjectReference) {
		super(parent, DATA_ITEM, name, startLine, startLine);
		this.qualifiedName = qualifiedName;
		this.level = level;
		this.typeName = typeName;
		this.picture = picture;
		this.usage = usage;
		this.value = value;
		this.filler = isFiller;
		this.objectReference = isObjectReference;
	}

	/** A REPOSITORY class entry under the program: a static reference to {@code typeName}. */
	public static VarDecl getClassVarDecl(IsFragment program, String name, String typeName) {
		VarDecl v = new VarDecl(program, name, -1, null, 1, typeName, null, null, null, false, true);
		v.isStatic = true;
		return v;
	}

	/** A level 78 constant. */
	public static VarDecl get78VarDecl(IsFragment parent, String name, int startLine, String value) {
		return new VarDecl(parent, name, startLine, null, 78, null, null, null, value, false, false);
	}

	/** A level 88 condition name; its values are shown joined by ", ". */
	public static VarDecl get88VarDecl(IsFragment parent, String name, int startLine, String qn, int level,
			String[] values, boolean isFiller) {
		String value = values == null ? null : String.join(", ", values);
		return new VarDecl(parent, name, startLine, qn, level, null, null, null, value, isFiller, false);
	}

	/** The detached SELF reference of the program or class {@code progName}. */
	public static VarDecl getSelfVarDecl(String progName) {
		return new VarDecl(null, "self", -1, null, 1, progName, null, null, null, false, true);
	}

	/** The detached SUPER reference to {@code className}. */
	public static VarDecl getSuperVarDecl(String className) {
		return new VarDecl(null, "super", -1, null, 1, className, null, null, null, false, true);
	}

	// ---- getters ----

	public int getLevel() {
		return level;
	}

	/** The enclosing group names, nearest first, joined by " - "; or null. */
	public String getQualifiedName() {
		return qualifiedName;
	}

	/** The class name of an object reference (as written in the source), or null. */
	public String getTypename() {
		return typeName;
	}

	public String getPicture() {
		return picture;
	}

	public String getUsage() {
		return usage;
	}

	public String getValue() {
		return value;
	}

	public boolean isFiller() {
		return filler;
	}

	public boolean isObjectReference() {
		return objectReference;
	}

	/** True for REPOSITORY class entries: only static members apply. */
	public boolean isStatic() {
		return isStatic;
	}

	/** Column of the name in its line; -1 if unknown. */
	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * The graphic control kind, 1..20 (Label ... Date-Entry), found as the last word of the type
	 * name or usage (e.g. "HANDLE OF PUSH-BUTTON"); -1 when the item is not a control.
	 */
	public int getGraphicControlType() {
		if (objectReference) {
			return -1;
		}
		int t = controlType(typeName);
		return t > 0 ? t : controlType(usage);
	}

	private static int controlType(String s) {
		if (s == null || s.isBlank()) {
			return -1;
		}
		String[] words = s.trim().toUpperCase(Locale.ROOT).split("\\s+");
		String last = words[words.length - 1];
		for (int i = 0; i < CONTROL_TYPES.length; i++) {
			if (CONTROL_TYPES[i].equals(last)) {
				return i + 1;
			}
		}
		return -1;
	}

	/** A one-line description for completion lists: level, then picture, usage, value or type. */
	public String getDescription() {
		StringBuilder b = new StringBuilder();
		if (level > 0) {
			b.append(level < 10 ? "0" : "").append(level);
		}
		if (objectReference) {
			b.append(isStatic ? " class " : " object reference ").append(typeName == null ? "" : typeName);
		} else if (level == 88) {
			b.append(" condition");
			if (value != null) {
				b.append(" value ").append(value);
			}
		} else if (level == 78) {
			b.append(" constant");
			if (value != null) {
				b.append(" value ").append(value);
			}
		} else if (isGroup()) {
			b.append(" group-item");
		} else {
			if (picture != null) {
				b.append(" pic ").append(picture);
			}
			if (usage != null) {
				b.append(' ').append(usage);
			}
			if (value != null) {
				b.append(" value ").append(value);
			}
		}
		if (qualifiedName != null && qualifiedName.length() > 0) {
			b.append(" (of ").append(qualifiedName).append(')');
		}
		return b.toString().trim();
	}

	/** Every item of this tree with the same name (ignoring case), this one included, in source order. */
	public VarDecl[] getDuplicatesVars() {
		List<VarDecl> result = new ArrayList<>();
		String n = getName();
		if (n != null && !isRoot()) {
			List<IsFragment> all = new ArrayList<>();
			getRoot().collectAll(all);
			for (IsFragment f : all) {
				if (f instanceof VarDecl && n.equalsIgnoreCase(f.getName())) {
					result.add((VarDecl) f);
				}
			}
		}
		if (!result.contains(this)) {
			result.add(this);
		}
		return result.toArray(new VarDecl[result.size()]);
	}

	/** Items inside a COPY keep no file name of their own for 88s: the enclosing item's is used. */
	@Override
	public String getFilename() {
		String fn = super.getFilename();
		if (fn == null && getParent() instanceof VarDecl) {
			fn = getParent().getFilename();
		}
		return fn;
	}

	/** The outline label: the name, followed by the picture or the referenced class. */
	@Override
	public String getText() {
		StringBuilder b = new StringBuilder(super.getText());
		if (objectReference && typeName != null) {
			b.append(" : ").append(typeName);
		} else if (picture != null) {
			b.append(" : ").append(picture);
		}
		return b.toString();
	}

	@Override
	String imageKey() {
		if (objectReference) {
			return isStatic ? FragmentImages.CLASS_REF : FragmentImages.OBJECT_REF;
		}
		if (level == 88) {
			return FragmentImages.CONDITION;
		}
		if (level == 78) {
			return FragmentImages.CONSTANT;
		}
		return isGroup() ? FragmentImages.GROUP : FragmentImages.ITEM;
	}

	/** True when subordinate data items (not only 88 condition names) are below this one. */
	private boolean isGroup() {
		for (IsFragment c : getChildren()) {
			if (!(c instanceof VarDecl) || ((VarDecl) c).level != 88) {
				return true;
			}
		}
		return false;
	}
}
