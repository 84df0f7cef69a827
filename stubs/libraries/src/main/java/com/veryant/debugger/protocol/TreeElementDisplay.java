// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): one node of the variables tree.
package com.veryant.debugger.protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeElementDisplay implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Node types carried in the first field of the value. */
	public static final int TYPE_UNKNOWN = 0, TYPE_GROUP = 1, TYPE_OBJECT = 2, TYPE_ALPHANUMERIC = 3,
			TYPE_NUMERIC_DISPLAY = 4, TYPE_PACKED = 5, TYPE_ASCII = 6, TYPE_BINARY = 7, TYPE_NUMERIC_EDITED = 8;

	private final int id;
	private final int parentId;
	private final String name;
	private final String value;
	private final ArrayList<TreeElementDisplay> children = new ArrayList<>();

	/**
	 * @param value "type" or "type$occurs$hexdump$text"; every hex-dump line has the form
	 *              "OFFS: HH HH ... - [text]"
	 */
	public TreeElementDisplay(int id, int parentId, String name, String value) {
		this.id = id;
		this.parentId = parentId;
		this.name = name;
		this.value = value;
	}

	public int getId() {
		return id;
	}

	public int getParentId() {
		return parentId;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/** Children already included (empty when they must be asked for); never null. */
	public List<TreeElementDisplay> getChildren() {
		return children;
	}

	public void addChild(TreeElementDisplay child) {
		children.add(child);
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
