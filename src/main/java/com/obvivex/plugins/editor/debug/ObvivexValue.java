/*
 * Holds the displayed text of one debugger variable and, for structured items, its child
 * variables, which are fetched lazily from the debug target. The owning ObvivexVariable supplies
 * the type code, occurs count, thread, program name and name that build the fetch request.
 * Children come either from the tree node at construction or from a synchronous
 * CommandGetVariables sent by getVariables, and the results are merged into the same list by name.
 * The needRefresh flag gates that fetch: it starts true, is cleared on each fetch and is set again
 * through setNeedRefresh, which also marks each child value.
 */
package com.obvivex.plugins.editor.debug;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.debug.util.DebuggerParseException;
import com.veryant.debugger.protocol.CommandGetVariables;
import com.veryant.debugger.protocol.ResponseGetVariables;
import com.veryant.debugger.protocol.TreeElementDisplay;
import com.veryant.debugger.protocol.VariableIdentifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

public class ObvivexValue extends ObvivexDebugElement implements IValue {
	private String value;
	/**
	 * Child variables in server order; the list stays empty for leaf values and is only appended
	 * to or updated in place.
	 */
	private List<ObvivexVariable> variables = new ArrayList<ObvivexVariable>();
	private int type;
	private ObvivexVariable parent;
	private boolean needRefresh = true;
	
	public ObvivexValue(String value, ObvivexVariable parent, IDebugTarget target, ILaunch launch) {
		super(target, launch);
		
		this.value = value;
		this.parent = parent;
		this.type = parent.getType();
	}
	
	@SuppressWarnings("unchecked")
	public ObvivexValue(TreeElementDisplay node, String value, ObvivexVariable parent, IDebugTarget target, ILaunch launch) {
		super(target, launch);
		setValueString(value);
		
		// Children already present in the tree node become variables at once; they take the owning
		// variable as parent and each builds its own value through ObvivexVariable.setValue.
		if (node.getChildren().size() > 0) {
			List<TreeElementDisplay> children = node.getChildren();
			variables = new ArrayList<ObvivexVariable>(children.size());
			for (TreeElementDisplay ted : children) {
				variables.add(new ObvivexVariable(null, ted, parent, parent.getThread(), parent.getProgramName(), target, launch));
			}
		}

		this.parent = parent;
		this.type = parent.getType();
	}
	
	/**
	 * Each child value is marked stale with true, so expanding any level below fetches again; the
	 * recursion follows only the cached variables list.
	 */
	void setNeedRefresh(boolean needRefresh) {
		this.needRefresh = needRefresh;
		for (ObvivexVariable var : variables) {
			try {
				((ObvivexValue)var.getValue()).setNeedRefresh(true);
			} catch (DebugException e) {
				// cannot appear here
			}
		}
	}
	
	boolean getNeedRefresh() {
		return needRefresh;
	}

	public String getReferenceTypeName() throws DebugException {
		return null;
	}

	public void setValueString(String newValue) {
			value = newValue;
	}
	
	public String getValueString() throws DebugException {
		return value != null ? value : "";
	}

	private static boolean isGroupItem(int type) {
		switch(type) {
		case 0:
		case 1:
		case 10:
		case 11:
		case 12:
			return true;
		default:
			return false;
		}
	}	
	
	public IVariable[] getVariables() throws DebugException {
		if (needRefresh && (isGroupItem(type) || parent.getOccurs() > 0)) { // only group items and occurs entries have children
			// The flag is cleared before the request, so neither failure is retried until
			// setNeedRefresh is called again: a name parse failure returns no children, and a
			// failed or null response returns the cached list.
			needRefresh = false;
			CommandGetVariables cmd;
			
			// Five preference limits bound the reply (hex dump length and start offset, array
			// length and start index, text length), and they are read again on each fetch.
			int maxHexDumpLength = ObvivexEditorPlugin.getIntFromStore("obvivex.debug.maxhexdumplength");
			int hexDumpStartOffset = ObvivexEditorPlugin.getIntFromStore("obvivex.debug.hexdumpstartoffset");
			int maxArrayLength = ObvivexEditorPlugin.getIntFromStore("obvivex.debug.maxarraylength");
			int arrayStartIndex = ObvivexEditorPlugin.getIntFromStore("obvivex.debug.startarrayindex");
			int maxTextLength = ObvivexEditorPlugin.getIntFromStore("obvivex.debug.maxtextlength");

			// Type codes 10, 11 and 12 request a fixed set selected by the numbers 1, 2 and 3, not
			// by name; every other type asks for the children of the owning variable.
			switch (type) {
			case 10:
				cmd = new CommandGetVariables(parent.getThread().getName(),
						parent.getProgramName(), 1,
						maxHexDumpLength, hexDumpStartOffset, maxArrayLength,
						arrayStartIndex, maxTextLength);
				break;
			case 11:
				cmd = new CommandGetVariables(parent.getThread().getName(),
						parent.getProgramName(), 2,
						maxHexDumpLength, hexDumpStartOffset, maxArrayLength,
						arrayStartIndex, maxTextLength);
				break;
			case 12:
				cmd = new CommandGetVariables(parent.getThread().getName(),
						parent.getProgramName(), 3,
						maxHexDumpLength, hexDumpStartOffset, maxArrayLength,
						arrayStartIndex, maxTextLength);
				break;
			default:
				// For a top-level variable getName includes the program prefix, e.g. PROG.ITEM, so
				// that full form is what gets parsed into the identifier.
				String varName = parent.getName();
				VariableIdentifier identifier;
				try {
					identifier = ObvivexDebugTarget.varNameToVariableIdentifier(varName);
				} catch (DebuggerParseException e) {
					return new IVariable[0];
				}
				cmd = new CommandGetVariables(
						parent.getThread().getName(),
						parent.getProgramName(),
						identifier,
						maxHexDumpLength, hexDumpStartOffset, maxArrayLength,
						arrayStartIndex, maxTextLength);
			}
			
			// Blocks until the debug target answers; only a return code of 0 changes the children.
			ResponseGetVariables response = (ResponseGetVariables) ObvivexDebugTarget.getDefault().putSyncCommand(cmd);
			if (response != null && (response.getReturnCode() == 0)) {
				@SuppressWarnings("rawtypes")
				List treevalues = response.getTreevalues();
				@SuppressWarnings("rawtypes")
				Iterator it = treevalues.iterator();
				while(it.hasNext()) {
					TreeElementDisplay ted = (TreeElementDisplay) it.next();
					ObvivexVariable var = new ObvivexVariable(null, ted,
							parent, parent.getThread(),
							parent.getProgramName(), getDebugTarget(),
							getLaunch());
					// Matching uses ObvivexVariable.equals, which compares only the node name, so a
					// known child only gets its value and hex dump replaced and is never added twice.
					int idx = variables.indexOf(var);
					if (idx >=0) {
						ObvivexVariable alreadyCreated = variables.get(idx);
						alreadyCreated.setValue(var.getValue());
						alreadyCreated.setHexDump(var.getHexDump());
					} else {
						variables.add(var);
					}
				}
			}
		}

		return variables.toArray(new IVariable[variables.size()]);
	}

	/**
	 * This goes through getVariables, so just asking whether children exist may trigger the remote
	 * fetch.
	 */
	public boolean hasVariables() throws DebugException {
		if (getVariables().length > 0) {
			return true;
		}
		return false;
	}

	public boolean isAllocated() throws DebugException {
		return true;
	}
}
