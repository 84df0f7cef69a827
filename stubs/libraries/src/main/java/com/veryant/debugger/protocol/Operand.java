// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): a term of a subscript or reference-modification expression.
package com.veryant.debugger.protocol;

import java.io.Serializable;

public abstract class Operand implements Serializable {
	private static final long serialVersionUID = 1L;
}
