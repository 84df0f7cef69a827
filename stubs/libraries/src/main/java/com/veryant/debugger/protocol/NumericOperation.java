// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): a binary arithmetic operation on two operands.
package com.veryant.debugger.protocol;

public class NumericOperation extends Operand {
	private static final long serialVersionUID = 1L;

	private final Operand left;
	private final NumericOperator operator;
	private final Operand right;

	public NumericOperation(Operand left, NumericOperator operator, Operand right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Operand getLeft() {
		return left;
	}

	public NumericOperator getOperator() {
		return operator;
	}

	public Operand getRight() {
		return right;
	}

	@Override
	public String toString() {
		return "(" + left + " " + operator + " " + right + ")";
	}
}
