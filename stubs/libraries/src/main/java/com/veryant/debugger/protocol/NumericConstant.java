// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): a decimal literal operand.
package com.veryant.debugger.protocol;

import java.math.BigDecimal;

public class NumericConstant extends Operand {
	private static final long serialVersionUID = 1L;

	private final String value;

	public NumericConstant(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public BigDecimal getDecimal() {
		return new BigDecimal(value.trim());
	}

	@Override
	public String toString() {
		return value;
	}
}
