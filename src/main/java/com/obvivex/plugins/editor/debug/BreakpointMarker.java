/*
 * Implements IMarker without the workspace: attributes sit in a private map, ids come from a
 * class-wide counter, and delete only sets a flag that exists reports. A breakpoint object can be
 * attached to it. setEditor draws a breakpoint or watchpoint annotation at the LINE_NUMBER
 * attribute in that editor's annotation model, and removeAnnotation and delete take it away again.
 */
package com.obvivex.plugins.editor.debug;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.annotations.BreakpointAnnotation;
import com.obvivex.plugins.editor.annotations.WatchpointAnnotation;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;

/**
 * In-memory marker for breakpoints and watchpoints set on storage that is not a workspace file.
 * The attributes live in a map, the resource is the workspace root, and the breakpoint is shown
 * as an annotation in the editor it was set from.
 */
public class BreakpointMarker extends PlatformObject implements IMarker
{
	public static final String WATCHPOINT_MARKER = "com.obvivex.plugins.editor.ObvivexEditor.ObvivexWatchpointMarker";

	/**
	 * Shared by all instances and incremented under the class lock in the constructor, so markers
	 * created concurrently still get distinct ids starting at 1.
	 */
	private static long nextId = 1;

	private final String type;
	private final long id;
	private final long creationTime = System.currentTimeMillis();
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private boolean deleted;
	private IBreakpoint breakpoint;
	private ObvivexEditor editor;
	private Annotation annotation;

	public BreakpointMarker(String type) {
		this.type = type;
		synchronized (BreakpointMarker.class) {
			id = nextId++;
		}
	}

	public void setBreakpoint(IBreakpoint breakpoint) {
		this.breakpoint = breakpoint;
	}

	public IBreakpoint getBreakpoint() {
		return breakpoint;
	}

	/**
	 * Shows the marker in the editor's annotation model at its LINE_NUMBER (1-based).
	 */
	public void setEditor(ObvivexEditor editor) {
		// Runs while the old editor is still set, so switching editors takes the annotation out of
		// the previous editor's model before one is added to the new one.
		removeAnnotation();
		this.editor = editor;
		IAnnotationModel model = getAnnotationModel();
		// LINE_NUMBER must be set before this call; a missing or non-Integer value gives 0, and
		// then no annotation is added.
		int line = getAttribute(LINE_NUMBER, 0);
		if (model == null || line <= 0)
			return;
		try {
			Position pos = new Position(editor.getViewer().getDocument().getLineOffset(line - 1));
			// Only the exact WATCHPOINT_MARKER type gets a watchpoint annotation; any other type
			// gets a breakpoint annotation.
			annotation = WATCHPOINT_MARKER.equals(type) ? (Annotation) new WatchpointAnnotation() : new BreakpointAnnotation();
			model.addAnnotation(annotation, pos);
		} catch (BadLocationException e) {
			annotation = null;
		}
	}

	private IAnnotationModel getAnnotationModel() {
		if (editor == null || editor.getViewer() == null)
			return null;
		return editor.getViewer().getAnnotationModel();
	}

	private void removeAnnotation() {
		IAnnotationModel model = getAnnotationModel();
		if (model != null && annotation != null)
			model.removeAnnotation(annotation);
		annotation = null;
	}

	public void delete() throws CoreException {
		removeAnnotation();
		// The attributes stay readable after deletion; only the result of exists changes.
		deleted = true;
	}

	public boolean exists() {
		return !deleted;
	}

	public Object getAttribute(String attributeName) throws CoreException {
		return attributes.get(attributeName);
	}

	public int getAttribute(String attributeName, int defaultValue) {
		Object value = attributes.get(attributeName);
		// A value stored as another type, such as the String "5", yields the default rather than
		// being converted.
		return value instanceof Integer ? ((Integer) value).intValue() : defaultValue;
	}

	public String getAttribute(String attributeName, String defaultValue) {
		Object value = attributes.get(attributeName);
		return value instanceof String ? (String) value : defaultValue;
	}

	public boolean getAttribute(String attributeName, boolean defaultValue) {
		Object value = attributes.get(attributeName);
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : defaultValue;
	}

	public Map<String, Object> getAttributes() throws CoreException {
		// A copy, so changes made by the caller do not reach the marker.
		return new HashMap<String, Object>(attributes);
	}

	public Object[] getAttributes(String[] attributeNames) throws CoreException {
		Object[] values = new Object[attributeNames.length];
		for (int i = 0; i < attributeNames.length; i++)
			values[i] = attributes.get(attributeNames[i]);
		return values;
	}

	public long getCreationTime() throws CoreException {
		return creationTime;
	}

	public long getId() {
		return id;
	}

	/**
	 * Never null, so callers can always ask for its name.
	 */
	public IResource getResource() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	public String getType() throws CoreException {
		return type;
	}

	public boolean isSubtypeOf(String superType) throws CoreException {
		// Only an exact match counts; no type hierarchy is consulted.
		return type.equals(superType);
	}

	public void setAttribute(String attributeName, int value) throws CoreException {
		attributes.put(attributeName, Integer.valueOf(value));
	}

	public void setAttribute(String attributeName, Object value) throws CoreException {
		// A null value removes the key, so the typed getters return their defaults for it
		// afterwards.
		if (value == null)
			attributes.remove(attributeName);
		else
			attributes.put(attributeName, value);
	}

	public void setAttribute(String attributeName, boolean value) throws CoreException {
		attributes.put(attributeName, Boolean.valueOf(value));
	}

	public void setAttributes(String[] attributeNames, Object[] values) throws CoreException {
		// Paired by index; values must be at least as long as attributeNames, or an
		// ArrayIndexOutOfBoundsException is thrown.
		for (int i = 0; i < attributeNames.length; i++)
			setAttribute(attributeNames[i], values[i]);
	}

	public void setAttributes(Map<String, ? extends Object> attributes) throws CoreException {
		// Replaces the whole map: keys missing from the argument are dropped, a null argument just
		// empties it, and null values are skipped through setAttribute.
		this.attributes.clear();
		if (attributes != null) {
			for (Map.Entry<String, ? extends Object> entry : attributes.entrySet())
				setAttribute(entry.getKey(), entry.getValue());
		}
	}
}
