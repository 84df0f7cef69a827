/*
 * Presents the debug model in the workbench: it turns values into detail strings of bounded
 * length, picks icons and labels for breakpoints, watchpoints and stack frames, and maps elements
 * found by source lookup to an editor input and an editor ID. The instruction-pointer methods
 * return no annotation, type or image. getInstructionPointerText is used as a hook that moves the
 * Obvivex editor's current debug line to the frame's line. getEditorId and getEditorInput accept
 * the same four element kinds, so any element that gets an editor ID also gets an input.
 */
package com.obvivex.plugins.editor.debug;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.veryant.commons.editor.util.IOFileStorage;
import com.veryant.commons.editor.util.IOFileStorageEditorInput;
import com.veryant.commons.editor.util.LocalFileStorageEditorInput;
import com.veryant.commons.editor.util.ZipEntryStorageEditorInput;

import org.eclipse.core.resources.IFile;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;
import org.eclipse.debug.core.sourcelookup.containers.ZipEntryStorage;
import org.eclipse.debug.ui.IInstructionPointerPresentation;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Supplies labels, icons, value details, editor inputs and instruction-pointer handling for the
 * Obvivex debug model.
 */
public class ObvivexModelPresentation implements IInstructionPointerPresentation {
	public static final String ID = "ObvivexDebugModel";

	public ObvivexModelPresentation() {
	}

	@Override
	public void computeDetail(IValue value, IValueDetailListener listener) {
		// Details longer than this are cut to their first 256 characters plus "...", so a
		// 300-character value becomes a 259-character detail.
		final int MAX_LENGTH = 256;
		String detail = null;
		// A DebugException leaves detail null, which becomes an empty string below, so the
		// listener is still called once for every value.
		try {
			detail = value.getValueString();
		} catch (DebugException e) {
		}
		if (detail == null) {
			detail = "";
		}
		if (detail.length() > MAX_LENGTH) {
			detail = detail.substring(0, MAX_LENGTH) + "...";
		}
		listener.detailComputed(value, detail);
	}

	@Override
	public Image getImage(Object element) {
		// Only breakpoints and watchpoints get an icon, each from the plugin's image provider;
		// every other element gets null.
		if (element instanceof ObvivexBreakpoint) {
			return ObvivexEditorPlugin.getDefault().getImageProvider()
					.getImage("/breakpoint.gif");
		} else if (element instanceof ObvivexWatchpoint) {
			return ObvivexEditorPlugin.getDefault().getImageProvider()
					.getImage("/monitor.gif");
		} else {
			return null;
		}
	}

	@Override
	public void setAttribute(String attribute, Object value) {
	}

	@Override
	public String getText(Object element) {
		// Stack frames, breakpoints and watchpoints are labelled with their own toString; any
		// other element gets null.
		if (element instanceof ObvivexStackFrame) {
			return element.toString();
		} else if (element instanceof ObvivexBreakpoint) {
			return element.toString();
		} else if (element instanceof ObvivexWatchpoint) {
			return element.toString();
		} else {
			return null;
		}
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public void dispose() {
	}

	/**
	 * Returning false means no property change makes a viewer relabel an element.
	 */
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	@Override
	public Annotation getInstructionPointerAnnotation(IEditorPart editorPart,
			IStackFrame frame) {
		return null;
	}

	@Override
	public String getInstructionPointerAnnotationType(IEditorPart editorPart,
			IStackFrame frame) {
		return null;
	}

	@Override
	public Image getInstructionPointerImage(IEditorPart editorPart,
			IStackFrame frame) {
		return null;
	}

	@Override
	public String getInstructionPointerText(IEditorPart editorPart,
			IStackFrame frame) {
		// Only an ObvivexEditor is updated, and the method returns null in every case.
		if (editorPart instanceof ObvivexEditor) {
			int lineNo = 0;
			try {
				// The frame is cast to ObvivexStackFrame without a check, so this expects frames of
				// this model only.
				lineNo = ((ObvivexStackFrame) frame).getLineNumber();
			} catch (DebugException e) {
			}
			if (lineNo > 0) {
				ObvivexEditor ie = (ObvivexEditor) editorPart;
				ie.setDebugCurrentLine(lineNo - 1);
			}
		}
		return null;
	}

	@Override
	public String getEditorId(IEditorInput input, Object element) {
		// Keep these four types in step with getEditorInput, which builds the input for each of
		// them.
		if ((element instanceof IFile)
				|| (element instanceof LocalFileStorage)
				|| (element instanceof IOFileStorage)
				|| (element instanceof ZipEntryStorage)
		) {
			return ObvivexEditor.ID;
		} else {
			return null;
		}
	}

	@Override
	public IEditorInput getEditorInput(Object element) {
		// Each element kind gets its own input class: workspace files a FileEditorInput, and each
		// storage type a matching storage input.
		if (element instanceof IFile) {
			return new FileEditorInput((IFile) element);
		} else if (element instanceof LocalFileStorage) {
			return new LocalFileStorageEditorInput((LocalFileStorage) element);
		} else if (element instanceof IOFileStorage) {
			return new IOFileStorageEditorInput((IOFileStorage) element);
		} else if (element instanceof ZipEntryStorage) {
			return new ZipEntryStorageEditorInput((ZipEntryStorage) element);
		} else {
			return null;
		}
	}
}
