/*
 * Parses an arithmetic expression from a TokenManager using an operator stack and an operand
 * stack, folding constant parts into BigDecimal values as it goes. Operands are numbers or
 * COBOL-style identifiers, and VarName reads identifiers from the same token stream. Parsing stops
 * at the first token that cannot continue the expression, such as an unmatched ")" or a second
 * operand, and pushes that token back so the caller reads it next. The result is a flat element
 * list holding either one value or left operand, Op, right operand, where either operand may be a
 * nested Expression.
 */
package com.obvivex.plugins.editor.debug.util;

import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.Vector;

public class Expression {
	/**
	 * Operator token: the constructor maps +, -, /, * and ( to a type code and throws
	 * DebuggerParseException for anything else.
	 */
	public class Op {
		int type;
		public Op(String tk) throws DebuggerParseException {
			if (tk.equals("+")) { type = ADD; }
			else if (tk.equals("-")) { type = SUBTRACT; }
			else if (tk.equals("/")) { type = DIVIDE; }
			else if (tk.equals("*")) { type = MULTIPLY; }
			else if (tk.equals("(")) { type = OPEN_PAR; }
			else throw new DebuggerParseException();
		}

		public int getType() { return type; }
		public String toString() {
			switch (type) {
			case ADD: return "+";
			case SUBTRACT: return "-";
			case DIVIDE: return "/";
			case MULTIPLY: return "*";
			case OPEN_PAR: return "(";
			}
			return "?";
		}
	}
	
	public static final int ADD = 0;
	public static final int SUBTRACT = 1;
	public static final int DIVIDE = 2;
	public static final int MULTIPLY = 3;
	private static final int OPEN_PAR = 4;
	/**
	 * Returned by getElements when elements is null, so callers can always iterate.
	 */
	private static final Enumeration EMPTY_ENUMERATION = new Enumeration() {
		public boolean hasMoreElements() { return false; }
		public Object nextElement() { throw new NoSuchElementException(); }
	};

	/**
	 * Holds one value, or three entries: left operand, Op, right operand.
	 */
	private Vector elements; // list of Object or Expression
	/**
	 * Counts "(" opened by this expression and not yet closed; a ")" seen while it is zero belongs
	 * to the caller.
	 */
	private int openPar;

	private Expression() {
	}

	public Expression(TokenManager tm) throws DebuggerParseException {
		Stack numStack = new Stack();
		Stack opStack = new Stack();
		// True where an operand or "(" may come next and false right after one, so a second
		// operand ends the expression; this is how space- or comma-separated subscripts are split.
		boolean allowExpr = true;

		for (String tk = tm.getToken(); tk != null; tk = tm.getToken()) {
			if (tk.equals("+") || tk.equals("-")) {
				// + and - have the lowest precedence, so every pending arithmetic operator back to
				// the nearest "(" is applied first: in 2 * 3 + 4, 2 * 3 is reduced to 6 before +
				// is pushed.
				while (!opStack.isEmpty()) {
					Op op = (Op)opStack.peek();
					if (op.type == ADD || op.type == SUBTRACT ||
						op.type == MULTIPLY || op.type == DIVIDE) numStack.push(op(opStack, numStack));
					else break;
				}
				opStack.push(new Op(tk));
				allowExpr = true;
			}
			else if (tk.equals("*") || tk.equals("/")) {
				// * and / reduce only earlier * or /, so in 2 + 3 * 4 the + waits, * gives 12 and
				// the result is 14.
				while (true) {
					if (opStack.isEmpty()) break;
					Op op = (Op)opStack.peek();
					if (op.type == MULTIPLY || op.type == DIVIDE) numStack.push(op(opStack, numStack));
					else break;
				}
				opStack.push(new Op(tk));
				allowExpr = true;
			}
			else if (tk.equals("(")) {
				if (!allowExpr) {
					tm.ungetToken();
					break;
				}
				openPar++;
				opStack.push(new Op(tk));
			}
			else if (tk.equals(")")) {
				if (openPar > 0) {
					openPar--;
					while (true) {
						if (opStack.isEmpty()) break;
						Op op = (Op)opStack.peek();	
						if ( op.type == OPEN_PAR ) {
							opStack.pop();
							break;
						} else {
							numStack.push(op(opStack, numStack));
						}
					}
					allowExpr = false;
				}
				else {
					tm.ungetToken();
					break;
				}
			}
			else if (allowExpr) {
				// A token is tried as a number before it is tried as an identifier, so 12 is a
				// number while 12AB becomes a VarName; the token is pushed back so VarName reads
				// it along with any qualifiers and parentheses.
				BigDecimal num = number(tk);
				if (num != null) numStack.push(num);
				else if (isValidCobolIdentifierName(tk)) {
					tm.ungetToken();
					numStack.push(new VarName(tm));
				}
				else {
					tm.ungetToken();
					break;
				}
				allowExpr = false;
			}
			else {
				tm.ungetToken();
				break;
			}
		}

		while (!opStack.isEmpty()) numStack.push(op(opStack, numStack));
		// Empty input leaves no value here, and an operator without two operands makes op() throw.
		if (numStack.size() != 1) throw new DebuggerParseException();

		Object num = numStack.pop();
		// Unwraps a top-level node so its three entries become this expression's elements.
		if (num instanceof Expression) elements = ((Expression)num).elements;
		else {
			elements = new Vector();
			elements.addElement(num);
		}
	}

	/**
	 * Pops the top operator and two operands; two BigDecimals are computed directly, while any
	 * other operand pair becomes a node, keeping variables symbolic.
	 */
	private Object op(Stack opStack, Stack numStack) throws DebuggerParseException {
		if (numStack.size() < 2) throw new DebuggerParseException();
		Op op = (Op)opStack.pop();
		Object num2 = numStack.pop();
		Object num1 = numStack.pop();
		if (num1 instanceof BigDecimal && num2 instanceof BigDecimal) {
			BigDecimal bd1 = (BigDecimal)num1;
			BigDecimal bd2 = (BigDecimal)num2;
			if (op.type == ADD) return bd1.add(bd2);
			if (op.type == SUBTRACT) return bd1.subtract(bd2);
			// Keeps the scale of bd1 and truncates, so 7 / 2 gives 3 and 7.0 / 2 gives 3.5.
			if (op.type == DIVIDE) return bd1.divide(bd2, BigDecimal.ROUND_DOWN);
			if (op.type == MULTIPLY) return bd1.multiply(bd2);
			throw new DebuggerParseException();
		}
		Expression exp = new Expression();
		exp.elements = new Vector();
		exp.elements.addElement(num1);
		exp.elements.addElement(op);
		exp.elements.addElement(num2);
		return exp;
	}

	/**
	 * Recurses into nested nodes: A + B * C prints as (A,+,(B,*,C)).
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("(");
		for (Enumeration en = getElements(); en.hasMoreElements();) {
			buff.append(en.nextElement());
			if (en.hasMoreElements()) buff.append(",");
		}
		buff.append(")");
		return buff.toString();
	}

	private BigDecimal number(String tk) {
		try {
			// Every comma becomes a dot, so 1,5 parses as 1.5.
			return new BigDecimal(tk.replace(',', '.'));
		}
		catch(NumberFormatException nfe) {
			return null;
		}
	}

	public Enumeration getElements()		{ return elements != null ? elements.elements() : EMPTY_ENUMERATION; }
	
	/*
	 * verifica che il parametro sia un identificativo di variabile Cobol: es:
	 * VAR1 > OK VAR_2 > OK VAR2C2_01 > OK AB12CD > OK AB_12_CD >
	 * OK AB_12CD > OK AB.12CD > NO
	 */
	private static boolean isValidCobolIdentifierName(String dataName) {
		// The first character must be a letter or digit; later ones may also be a hyphen or
		// underscore.
		char[] c = dataName.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (i==0) {
				if (!isValidCobolIdentifierStart(c[i]))
					return false;
			}
			else {
				if (!isValidCobolIdentifierPart(c[i]))
					return false;
			}
		}
		return true;
	}
	
	private static boolean isValidCobolIdentifierPart(char c) {
		if (Character.isLetter(c) || Character.isDigit(c) ||
				c == '-' || c == '_')
			return true;
		return false;
	}
	
	private static boolean isValidCobolIdentifierStart(char c) {
		if (Character.isLetter(c) || Character.isDigit(c))
			return true;
		return false;
	}
}
