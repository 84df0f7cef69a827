// Stand-in for the outside editor toolkit (com.veryant.commons.editor): a node of the COBOL program tree.
package com.veryant.commons.editor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.graphics.Image;

/**
 * A node of the program tree shown in the outline and navigator: a program, class, part, method,
 * division, section, paragraph, file description, entry point or data item ({@link VarDecl}).
 * <p>
 * Type codes: 1 program, 2 factory, 3 object, 4 method, 5 paragraph, 6 class, 7 PROCEDURE
 * DIVISION, 8 DATA DIVISION, 9 WORKING-STORAGE, 10 LINKAGE, 11 SCREEN, 12 FILE SECTION, 13 data
 * item, 14 FD, 15 entry-point list, 16 entry point.
 * <p>
 * Creating a node adds it to its parent's children; a null parent makes a root. A node built from
 * a document {@link Position} has no line numbers: its start and end line are -1, so it never
 * matches a line lookup. Lines are 0-based; an end line of -1 on a line-built node means "to the
 * end of the document".
 */
public class IsFragment implements Comparable<IsFragment> {

	public static final int PROGRAM = 1;
	public static final int FACTORY = 2;
	public static final int OBJECT = 3;
	public static final int METHOD = 4;
	public static final int PARAGRAPH = 5;
	public static final int CLASS = 6;
	public static final int PROCEDURE_DIVISION = 7;
	public static final int DATA_DIVISION = 8;
	public static final int WORKING_STORAGE = 9;
	public static final int LINKAGE = 10;
	public static final int SCREEN = 11;
	public static final int FILE_SECTION = 12;
	public static final int DATA_ITEM = 13;
	public static final int FD = 14;
	public static final int ENTRY_POINTS = 15;
	public static final int ENTRY_POINT = 16;

	private static final IsFragment[] NO_FRAGMENTS = new IsFragment[0];

	private final IsFragment parent;
	private final List<IsFragment> children = new ArrayList<>();
	private int type;
	private final String name;
	private final Position position;
	private final int startLine;
	private final int endLine;
	private String filename;
	private IFile file;

	/** A node located by a document position (no line numbers). */
	public IsFragment(IsFragment parent, int type, String name, Position pos) {
		this(parent, type, name, pos, -1, -1);
	}

	/** A node located by 0-based lines. */
	public IsFragment(IsFragment parent, int type, String name, int startLine, int endLine) {
		this(parent, type, name, null, startLine, endLine);
	}

	private IsFragment(IsFragment parent, int type, String name, Position pos, int startLine, int endLine) {
		this.parent = parent;
		this.type = type;
		this.name = name;
		this.position = pos;
		this.startLine = startLine;
		this.endLine = endLine;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	// ---- tree ----

	public IsFragment getParent() {
		return parent;
	}

	public boolean isRoot() {
		return parent == null;
	}

	/** The children in insertion order; never null. */
	public IsFragment[] getChildren() {
		return children.isEmpty() ? NO_FRAGMENTS : children.toArray(NO_FRAGMENTS);
	}

	/** The children, sorted by name when asked; never null. */
	public IsFragment[] getChildren(boolean sorted) {
		IsFragment[] result = getChildren();
		if (sorted && result.length > 1) {
			Arrays.sort(result);
		}
		return result;
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	// ---- identity and labels ----

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	/** The outline label. */
	public String getText() {
		return name == null ? "" : name;
	}

	/** The icon for this node's type; shared, never to be disposed by callers. */
	public Image getImage() {
		return FragmentImages.get(imageKey());
	}

	/** Key of the icon in {@link FragmentImages}. */
	String imageKey() {
		switch (type) {
		case PROGRAM:
			return FragmentImages.PROGRAM;
		case CLASS:
			return FragmentImages.CLASS;
		case FACTORY:
		case OBJECT:
			return FragmentImages.PART;
		case METHOD:
			return FragmentImages.METHOD;
		case PARAGRAPH:
			return FragmentImages.PARAGRAPH;
		case PROCEDURE_DIVISION:
			return FragmentImages.PROCEDURE;
		case DATA_DIVISION:
			return FragmentImages.DATA;
		case WORKING_STORAGE:
		case LINKAGE:
		case SCREEN:
		case FILE_SECTION:
			return FragmentImages.SECTION;
		case FD:
			return FragmentImages.FD;
		case ENTRY_POINTS:
			return FragmentImages.ENTRY_LIST;
		case ENTRY_POINT:
			return FragmentImages.ENTRY;
		case DATA_ITEM:
			return FragmentImages.ITEM;
		default:
			return FragmentImages.OTHER;
		}
	}

	// ---- location ----

	/** The document range, or null when the node was built from line numbers. */
	public Position getPosition() {
		return position;
	}

	public int getStartLine() {
		return startLine;
	}

	public int getEndLine() {
		return endLine;
	}

	/** The source path this node comes from (possibly a COPY file); may be null. */
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/** The workspace file of the program: the value set on the root of this node's tree. */
	public IFile getFile() {
		IsFragment f = this;
		while (f.parent != null) {
			f = f.parent;
		}
		return f.file;
	}

	public void setFile(IFile file) {
		this.file = file;
	}

	// ---- queries ----

	/**
	 * The first data item named {@code name} (ignoring case) among the items this fragment can see
	 * (see {@link #getVariables()}), or null.
	 */
	public VarDecl getVarDecl(String name) {
		if (name == null) {
			return null;
		}
		for (VarDecl v : visibleVariables()) {
			if (name.equalsIgnoreCase(v.getName())) {
				return v;
			}
		}
		return null;
	}

	/**
	 * All data items this fragment can see, in source order: those below it, then those of the
	 * DATA DIVISIONs (and REPOSITORY classes) of the enclosing parts, program or class.
	 */
	public VarDecl[] getVariables() {
		Set<VarDecl> vars = visibleVariables();
		return vars.toArray(new VarDecl[vars.size()]);
	}

	private Set<VarDecl> visibleVariables() {
		Set<VarDecl> result = new LinkedHashSet<>();
		collectVariables(this, result);
		for (IsFragment p = parent; p != null; p = p.parent) {
			for (IsFragment c : p.children) {
				if (c.type == DATA_DIVISION || c.type == DATA_ITEM) {
					collectVariables(c, result);
				}
			}
		}
		return result;
	}

	private static void collectVariables(IsFragment f, Set<VarDecl> out) {
		if (f instanceof VarDecl) {
			out.add((VarDecl) f);
		}
		for (IsFragment c : f.children) {
			collectVariables(c, out);
		}
	}

	/** The paragraphs below this fragment, in source order; never null. */
	public IsFragment[] getParagraphs() {
		return getParagraphs(false);
	}

	/** The paragraphs below this fragment, sorted by name when asked; never null. */
	public IsFragment[] getParagraphs(boolean sorted) {
		List<IsFragment> result = new ArrayList<>();
		collectParagraphs(this, result);
		IsFragment[] array = result.toArray(NO_FRAGMENTS);
		if (sorted) {
			Arrays.sort(array);
		}
		return array;
	}

	private static void collectParagraphs(IsFragment f, List<IsFragment> out) {
		for (IsFragment c : f.children) {
			if (c.type == PARAGRAPH) {
				out.add(c);
			}
			collectParagraphs(c, out);
		}
	}

	/** The root of this node's tree. */
	IsFragment getRoot() {
		IsFragment f = this;
		while (f.parent != null) {
			f = f.parent;
		}
		return f;
	}

	/** Every node below this one, depth first in source order. */
	void collectAll(List<IsFragment> out) {
		for (IsFragment c : children) {
			out.add(c);
			c.collectAll(out);
		}
	}

	/** Orders by name, ignoring case first; nameless nodes come first. */
	@Override
	public int compareTo(IsFragment o) {
		String a = name, b = o.name;
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		int c = a.compareToIgnoreCase(b);
		return c != 0 ? c : a.compareTo(b);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + type + " " + name + " " + startLine + "-" + endLine + "]";
	}
}
