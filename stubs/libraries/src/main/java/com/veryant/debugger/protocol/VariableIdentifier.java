// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): a COBOL data reference (name, OF qualifiers, subscripts, reference modification).
package com.veryant.debugger.protocol;

import java.util.ArrayList;
import java.util.List;

public class VariableIdentifier extends Operand {
	private static final long serialVersionUID = 1L;

	private final String ofName;
	private final String fullName;
	private final ArrayList<Operand> subscripts;
	private final Operand refModStart;
	private final Operand refModLength;

	/**
	 * @param ofName       "A OF B OF C": the name and its qualifiers, no subscripts
	 * @param fullName     the reference as typed (the IDE upper-cases it)
	 * @param subscripts   list of {@link Operand}, may be empty or null
	 * @param refModStart  reference-modification start (1-based), or null
	 * @param refModLength reference-modification length, or null for "to the end"
	 */
	public VariableIdentifier(String ofName, String fullName, List<?> subscripts, Operand refModStart,
			Operand refModLength) {
		this.ofName = ofName;
		this.fullName = fullName;
		this.subscripts = new ArrayList<>();
		if (subscripts != null)
			for (Object o : subscripts)
				this.subscripts.add((Operand) o);
		this.refModStart = refModStart;
		this.refModLength = refModLength;
	}

	public String getOfName() {
		return ofName;
	}

	public String getFullName() {
		return fullName;
	}

	/** List of {@link Operand}; never null. */
	public List<Operand> getSubscripts() {
		return subscripts;
	}

	public Operand getRefModStart() {
		return refModStart;
	}

	public Operand getRefModLength() {
		return refModLength;
	}

	public boolean hasRefMod() {
		return refModStart != null;
	}

	@Override
	public String toString() {
		return fullName != null ? fullName : ofName;
	}
}
