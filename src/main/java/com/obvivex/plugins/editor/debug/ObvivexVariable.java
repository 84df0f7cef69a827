/*
 * Represents one variable in the debugger's variables view, built from a protocol tree node whose
 * value string packs a type code, occurs count, hex dump and text. Construction parses that
 * string, then wraps the resulting text in an ObvivexValue, which in turn creates child variables
 * for any child nodes. Editing runs the other way: verifyValue rebuilds a qualified name from the
 * chain of parent variables and sends a synchronous assignment for the selected thread, after
 * which the value text is replaced locally.
 */
package com.obvivex.plugins.editor.debug;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.veryant.debugger.protocol.CommandLet;
import com.veryant.debugger.protocol.Response;
import com.veryant.debugger.protocol.TreeElementDisplay;
import com.veryant.debugger.protocol.VariableIdentifier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.ui.IActionFilter;

public class ObvivexVariable extends ObvivexDebugElement implements IVariable, IActionFilter {
	private String fullName;
	private ObvivexValue value;
	private ObvivexVariable parent;
	private ObvivexThread thread;
	private VariableIdentifier variableIdentifier;
	private String programName;	
	/**
	 * These three fields are filled by parseVarValue on each setValue(node) and are reset to
	 * empty, 0 and 0 first, so no field from an earlier parse survives.
	 */
	private String hexDump;
	private int type;
	private int occurs;
	
	public ObvivexVariable(VariableIdentifier vId, TreeElementDisplay node,
			ObvivexVariable parent, ObvivexThread thread, String programName,
			IDebugTarget target, ILaunch launch) 
	{
		super(target, launch);
		init(vId, node, parent, thread, programName, target, launch);
	}
	
	public void init(VariableIdentifier vId, TreeElementDisplay node,
			ObvivexVariable parent, ObvivexThread thread, String programName,
			IDebugTarget target, ILaunch launch) {
		variableIdentifier = vId;
		this.programName = programName;
		this.fullName = node.getName();
		this.parent = parent;
		this.thread = thread;
		setValue(node);
	}
	
	public ObvivexThread getThread() {
		return thread;
	}
	
	public VariableIdentifier getVariableIdentifier() {
		return variableIdentifier;
	}
	
	public String getName() throws DebugException {
		// Only a top-level variable with a program name gets a prefix: program PAY and node TOTAL
		// give PAY.TOTAL, while a child stays TOTAL.
		String fullName = programName != null && parent == null ? programName + "." : "";
		return fullName + this.fullName;
	}
	
	public ObvivexVariable getParent() {
		return parent;
	}
	
	public String getHexDump() {
		return hexDump;
	}
	
	public void setHexDump(String hexDump) {
		this.hexDump = hexDump;
	}
	
	public int getType() {
		return type;
	}
	
	public int getOccurs() {
		return occurs;
	}
	
	public String getReferenceTypeName() throws DebugException {
		String result;
		// Codes 1 to 8 map to labels; any other code gives null and so no occurs suffix. Type 3
		// with occurs 5 gives Alphanumeric (Occurs 5).
		switch(getType()) {
		case 1:
			result = "Group Item";
			break;
		case 2:
			result = "Object Reference";
			break;
		case 3:
			result = "Alphanumeric";
			break;
		case 4:
			result = "Decimal Storage";
			break;
		case 5:
			result = "Packed Decimal Storage";
			break;
		case 6:
			result = "Ascii Storage";
			break;
		case 7:
			result = "Binary";
			break;
		case 8:
			result = "Numeric Edited";
			break;
		default:
			result = null;
		}
		
		if ((result != null) && (getOccurs() > 0)) {
			result += " (Occurs " + getOccurs() + ")";
		}		
		return result;
	}

	public IValue getValue() throws DebugException {
			return value;
	}

	public boolean hasValueChanged() throws DebugException {
			return false;
	}
	
	/**
	 * Accepts either a bare type number or type$occurs$hexdump$text, where an empty field is just
	 * the $. For example 3$2$41 42$AB gives type 3, occurs 2, hex dump 41 42 and text AB, and $$$X
	 * gives type 0, occurs 0, an empty dump and text X. The final nextToken("") returns the whole
	 * rest, so text containing $ stays intact. A present type or occurs field must be numeric, or
	 * parseInt throws to the caller.
	 */
	public String parseVarValue(String value) {
		type = 0;
		occurs = 0;
		hexDump = "";
		String textValue = "";
		
		if (value == null) {
			return textValue;
		}

		try {
			type = Integer.parseInt(value);
			return textValue;
		} catch (NumberFormatException e) { }
		
		StringTokenizer tokenizer = new StringTokenizer(value, "$", true);
		if (tokenizer.hasMoreTokens()) {
			String tk = tokenizer.nextToken();
			if (tk.equals("$")) {
				type = 0;
			} else {
				type = Integer.parseInt(tk);
				tokenizer.nextToken();
			}
			tk = tokenizer.nextToken();
			if (tk.equals("$")) {
				occurs = 0;
			} else {
				occurs = Integer.parseInt(tk);
				tokenizer.nextToken();
			}
			tk = tokenizer.nextToken();
			if (tk.equals("$")) {
				hexDump = "";
			} else {
				hexDump = tk;
				tokenizer.nextToken();
			}
			if (tokenizer.hasMoreTokens()) {
				textValue = tokenizer.nextToken("");
			} else {
				textValue = "";
			}
		}	
		return textValue;
	}
	
	@SuppressWarnings("unchecked")
	public void setValue(TreeElementDisplay node) {
		String textValue = node.getValue();
		// The parse must run before the ObvivexValue is built, because that constructor reads this
		// variable's type.
		textValue = parseVarValue(textValue);
		// With the hex preference on, the shown text is rebuilt from the hex dump; hexDump is
		// never null here because parseVarValue has just set it.
		boolean isHex = ObvivexEditorPlugin.getBooleanFromStore("obvivex.variableview.showhex");
		if( isHex ) {
			textValue = getValueString( hexDump );
		}
        List children = node.getChildren();
        if (children.size() > 0) {
        	value = new ObvivexValue(node, textValue, this, getDebugTarget(), getLaunch());
        } else {
        	value = new ObvivexValue(textValue, this, getDebugTarget(), getLaunch());
        }
	}
	
	/**
	 * For each line this keeps the non-space characters that start two positions after the first
	 * colon and end before the first [ or an earlier -. For example 0000: 41 42 [AB] gives 4142,
	 * and a line with neither [ nor - adds nothing.
	 */
	private static String getValueString( String hexDump ) {
		try {
			BufferedReader reader = new BufferedReader( new StringReader( hexDump ));
			StringBuilder buff = new StringBuilder();
			for( String line = reader.readLine(); line != null; line = reader.readLine() ) {
				int start = line.indexOf( ':' ) + 1;
				int end   = line.indexOf( '[' );
				int dash  = line.indexOf( '-' );
				if( end < 0 || ( dash >= 0 && dash < end )) {
					end = dash;
				}
				char[] chars = line.toCharArray();
				for( int i = start + 1; i < end; i++ ) {
					if( chars[i] != ' ' ) {
						buff.append(chars[i]);
					}
				}
			}
			return buff.toString();
		} catch( IOException ex ) {
			return "";
		}
	}
	
	/**
	 * Only the displayed text changes here; the debugger itself is updated by verifyValue.
	 */
	public void setValue( String expression ) throws DebugException {
		value.setValueString(expression);
	}

	public void setValue(IValue value) throws DebugException {
		if (value instanceof ObvivexValue) {
			this.value = (ObvivexValue) value;
		}
	}

	public boolean supportsValueModification() {
		try {
			if (type != 2 && !value.hasVariables()) {
				return true;
			}
		} catch (DebugException e) { }
		return false;
	}
	
	/**
	 * Only group items (type 1) that are not occurs entries add an OF qualifier, and the upward
	 * walk stops at the first ancestor that fails this.
	 */
	private boolean isValidParent(ObvivexVariable candidate) {
		if ((candidate != null) && (candidate.getOccurs() == 0) &&
				(candidate.getType() == 1)) {
			return true;
		}
		return false;
	}

	public String getProgramName() {
		return programName;
	}

	private static String[] splitVarName( String varName ) {
		int idx = varName.indexOf( '(' );
		if( idx >= 0 ) {
			return new String[] { varName.substring( 0, idx ).trim(), varName.substring( idx ).trim() };
		} else {
			return new String[] { varName.trim(), null };
		}
	}
	
	public boolean verifyValue(String expression) throws DebugException {
		boolean result = false;
		ObvivexThread selThread = ObvivexDebugTarget.getSelectedThread();
		if( selThread != null ) {
			try {
				boolean hex = ObvivexEditorPlugin.getDefault().getPreferenceStore().getBoolean("obvivex.variableview.showhex");
				
				byte[] bytes;
				String value;
				// In hex mode the expression is converted by asciiToHex, and the same bytes, read
				// as a string in the default charset, are sent as the text.
				if( hex ) {
					bytes = PluginUtilities.asciiToHex( expression );
					value = new String(bytes);
				} else {
					value = expression;
					bytes = value.getBytes();
				}
				
				StringBuffer fullVarName = new StringBuffer();

				// splitVarName separates a base name from a parenthesised subscript, and
				// consecutive ancestors with the same base name add only one OF. Take ITEM (3)
				// under LINE under REC, both plain group items: the name becomes ITEM OF LINE OF
				// REC (3).
				String prev = null;
				ObvivexVariable parent = this.getParent();
				while( isValidParent( parent )) {
					String[] parts = splitVarName( parent.fullName );
					if( prev == null || !prev.equals( parts[0] )) {
						fullVarName.append( " OF " + parts[0] );
					}
					prev = parts[0];
					parent = parent.getParent();
				}
				
				String[] parts = splitVarName( fullName );
				if( parts[1] != null ) {
					fullVarName.append( " " + parts[1] );
				}
				fullVarName.insert( 0, parts[0] );				
				
				CommandLet cmd = new CommandLet(selThread.getName(),
						getProgramName(), ObvivexDebugTarget.varNameToVariableIdentifier(fullVarName.toString()), false, value,
						bytes);

				Response resp = ObvivexDebugTarget.getDefault().putSyncCommand(cmd);
				result = (resp.getReturnCode() == 0);
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}

		return result;
	}
	
	public boolean verifyValue(IValue value) throws DebugException {
		return verifyValue( value.getValueString() );
	}

	/**
	 * True only for name parent on a top-level variable, whatever the value argument; every other
	 * name gives false.
	 */
	public boolean testAttribute(Object target, String name, String value) {
		if (target instanceof ObvivexVariable) {
			if (name.equals("parent")) {
				if (((ObvivexVariable) target).parent == null)
					return true;
				else
					return false;
			}
		}
		return false;		
	}
	
	/**
	 * Equality is by node name only, with no matching hashCode; the child merge in ObvivexValue
	 * relies on this.
	 */
	@Override
	public boolean equals(Object other) {
		if ((other == null) || (getClass() != other.getClass()))
			return false;
		
		return ((ObvivexVariable)other).fullName.equals(fullName);
	}
}
