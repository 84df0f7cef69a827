// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): an arithmetic operator; the IDE sends "+", "-", "*" and ":" (divide).
package com.veryant.debugger.protocol;

import java.io.Serializable;

public class NumericOperator implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String symbol;

	public NumericOperator(String symbol) {
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}

	@Override
	public String toString() {
		return symbol;
	}
}
