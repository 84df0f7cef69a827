/*
 * Defines a watchpoint on a named variable that fires only on modification, and keeps its variable
 * name, hex flag, line number and enabled state as marker attributes. The full constructor creates
 * the marker inside a workspace runnable. A workspace file gets a real marker under the file's
 * marker rule, and any other storage gets an in-memory BreakpointMarker linked back to this
 * watchpoint and its editor. Storage, class name and last value live only in fields, so a
 * watchpoint without a storage falls back to the marker's resource. Two watchpoints are equal when
 * their storages are equal and their variable names match ignoring case.
 */
package com.obvivex.plugins.editor.debug;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.debug.core.model.IWatchpoint;

public class ObvivexWatchpoint extends Breakpoint implements IWatchpoint {
	public static final String VAR_NAME = "varname";

	public static final String HEXADECIMAL = "hexadecimal";

	private String value;

	private String className;

	private IStorage storage;

	public ObvivexWatchpoint() {
		super();
	}

	public ObvivexWatchpoint(final String varname, final boolean hexadecimal,
			final boolean enabled, IStorage st, final int lineNumber,
			final ObvivexEditor editor) throws CoreException {
		storage = st;
		IWorkspaceRunnable runnable = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				BreakpointMarker bpMarker = null;
				String type = "com.obvivex.plugins.editor.ObvivexEditor.ObvivexWatchpointMarker";
				IMarker marker;
				// workspace files get a real marker, other storages an in-memory one
				if (storage instanceof IFile) {
					marker = ((IFile) storage).createMarker(type);
				} else {
					marker = bpMarker = new BreakpointMarker(type);
				}

				// setMarker must run before the attribute setters below, since each one writes
				// through getMarker().
				setMarker(marker);

				// Stores the model identifier under the platform's breakpoint id attribute,
				// matching getModelIdentifier.
				marker.setAttribute("org.eclipse.debug.core.id", getModelIdentifier());

				setEnabled(enabled);

				setLineNumber(lineNumber);

				if (varname != null) {
					setVariableName(varname);
				}
				setHexadecimal(hexadecimal);
				if (bpMarker != null) {
					bpMarker.setBreakpoint(ObvivexWatchpoint.this);
					bpMarker.setEditor(editor);
				}
			}
		};

		if (storage instanceof IFile) {
			run(getMarkerRule((IFile) storage), runnable);
		} else {
			run(null, runnable);
		}

	}

	public ObvivexWatchpoint(String varname,
			final IStorage resource, final int lineNumber,
			final ObvivexEditor editor) throws CoreException {
		this(varname, false, true, resource, lineNumber, editor);

	}

	/**
	 * Stored in the lineNumber marker attribute; getLineNumber reads 0 when it was never set.
	 */
	public void setLineNumber(final int n) throws CoreException {
		getMarker().setAttribute("lineNumber", n);
	}

	public int getLineNumber() {
		return getMarker().getAttribute("lineNumber", 0);
	}

	public boolean isAccess() throws CoreException {
		return false;
	}

	public boolean isModification() throws CoreException {
		return true;
	}

	/**
	 * Both setters do nothing, so the watchpoint keeps reporting modification only.
	 */
	public void setAccess(boolean d) throws CoreException {
	}

	public void setModification(boolean d) throws CoreException {
	}

	public boolean supportsAccess() {
		return false;
	}

	public boolean supportsModification() {
		return true;
	}

	public String getModelIdentifier() {
		return "ObvivexDebugModel";
	}

	public String getVariableName() {
		return getVariableName(null);
	}

	public String getVariableName(final String def) {
		return (getMarker().getAttribute(VAR_NAME, def));
	}

	public void setVariableName(String vn) throws CoreException {
		getMarker().setAttribute(VAR_NAME, vn);
	}

	public boolean isHexadecimal() {
		return isHexadecimal(false);
	}

	public boolean isHexadecimal(final boolean def) {
		return (getMarker().getAttribute(HEXADECIMAL, def));
	}

	public void setHexadecimal(final boolean hex) throws CoreException {
		getMarker().setAttribute(HEXADECIMAL, hex);
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();

		result.append(getClassName());
		result.append(".");
		result.append(getVariableName(""));
		result.append(" = ");
		result.append(value);
		return result.toString();
	}

	public void setValue(String v) {
		value = v;
	}

	/**
	 * Returns the current marker directly instead of running the base class's check.
	 */
	protected IMarker ensureMarker() throws DebugException {
		return getMarker();
	}

	/**
	 * Derived once from the storage's name and then cached in className.
	 */
	public String getClassName() {
		if (className == null)
			className = PluginUtilities.getObvivexClassName(
					getStorage().getName()
			);

		return className;
	}

	/**
	 * The storage given to the constructor wins; otherwise the marker's resource is used only if
	 * it is an IFile, else the result is null.
	 */
	public IStorage getStorage() {
		IResource resource;

		if (storage != null)
			return storage;
		if (!((resource = getMarker().getResource()) instanceof IFile))
			return null;
		return (IFile) resource;

	}

	public boolean equals(IStorage storage, String varname) {
		if (equals(getStorage(), storage)
				&& getVariableName("").equalsIgnoreCase(varname))
			return true;
		else
			return false;
	}

	/**
	 * Equality that allows null: two nulls are equal, and a single null is not.
	 */
	private boolean equals(Object first, Object second) {
		if (first != null) {
			if (second != null)
				return first.equals(second);
			else
				return false;
		} else if (second == null)
			return true;
		else
			return false;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ObvivexWatchpoint))
			return false;
		ObvivexWatchpoint wp = (ObvivexWatchpoint) o;
		// Compares this watchpoint's storage and variable name with the other's, ignoring the case
		// of the name.
		return equals(wp.getStorage(), wp.getVariableName(""));
	}

}
