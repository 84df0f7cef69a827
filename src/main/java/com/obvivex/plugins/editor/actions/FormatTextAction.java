package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditor;

import java.lang.reflect.Method;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * An abstract action from which actions that apply formatting to the text
 * in ObvivexEditor derive.
 */
public abstract class FormatTextAction extends Action implements IEditorActionDelegate {
	/** The current active editor. */
	protected IEditorPart    editor;

	/** Currently selected segments. */
	protected int[][] selectionRanges;
	private TextViewer viewer;

	/**
	 * Creates a new <code>FormatTextAction</code> without parameters.
	 */
	public FormatTextAction() {
		super();
	}
		
	/**
	 * Creates a new <code>FormatTextAction</code> with the given text, tooltip
	 * text and image.
	 * @param text Action text.
	 * @param toolTipText Action tooltip text.
	 * @param image Action icon.
	 */
	public FormatTextAction(String text, String toolTipText, ImageDescriptor image) {
		setText(text);
		setToolTipText(toolTipText);
		setImageDescriptor(image);
	}

	/**
	 * Sets the active editor for this action.
	 * @param action Target of the action.
	 * @param targetEditor Active editor.
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		editor = targetEditor;
	}
		
	/**
	 * Run the action. This method calls <code>run()</code>.
	 * @param action Ignored.
	 */
	public void run(IAction action) {
		run();
	}

	/**
	 * Run the action.
	 */
	public void run() {
		// Recomputes viewer and ranges on every run, because the selection may have changed since
		// selectionChanged last ran.
		getSelectionRanges();
		TextViewer viewer                = this.viewer;
		int [][]   theSelectionRanges = this.selectionRanges;
		if (viewer==null || theSelectionRanges==null)
			return;

		String[] origText = new String[theSelectionRanges.length];
		StyledText styledText = viewer.getTextWidget();
		for (int i = 0; i < theSelectionRanges.length; i++) {
			// StyledText.getText takes an inclusive end offset, hence start + length - 1; e.g.
			// start 10, length 5 reads offsets 10..14.
			if (theSelectionRanges[i][1] > 0)
				origText[i] = styledText.getText(theSelectionRanges[i][0],theSelectionRanges[i][0] + theSelectionRanges[i][1] - 1);
	
			else
				origText[i] = "";
		}

		// Subclasses must return one string per range, in the same order; a null result leaves the
		// text untouched.
		String[] newText = formatText(origText);
		if (newText != null) {
                    IUndoManager manager = viewer.getUndoManager();
                    // Groups all range replacements into one undo step.
                    manager.beginCompoundChange();
                    // Replacing each range with text of another length would move the offsets of
                    // the ranges after it; the supplied subclass keeps lengths equal only for text
                    // whose case mapping keeps its length.
                    for (int i = 0; i < theSelectionRanges.length && i<newText.length; i++)
                        styledText.replaceTextRange(theSelectionRanges[i][0],theSelectionRanges[i][1],newText[i]);

                    manager.endCompoundChange();
		}
	}

	/**
	 * Abstract method --- it should be overridden in a derived class.
	 * it formats the text.
	 * @param text The text to be formatted.
	 * @return The formatted text corresponding to <code>text</code>.
	 */
	protected abstract String[] formatText(String[] text );

	/**
	 * Selection changed handler.
	 * @param action The action to enable or disable.
	 * @param selection Ignored.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		getSelectionRanges();
		action.setEnabled(viewer != null && selectionRanges != null);
	}

	/**
	 * Sets viewer and selectionRanges together; both are null when there is no editor, no
	 * ObvivexEditor adapter or an empty selection, which disables the action.
	 */
	private void getSelectionRanges() {
		if (editor != null)	{
			if (editor instanceof ObvivexEditor) {
				this.viewer = ((ObvivexEditor)editor).getViewer();
			}
			else {
				ObvivexEditor ed = (ObvivexEditor)editor.getAdapter(ObvivexEditor.class);
				if (ed != null)
					this.viewer = ed.getViewer();
				else this.viewer = null;
			}
		}
		else this.viewer = null;

		if (viewer==null) {
			this.selectionRanges = null;
			return;
		}

		StyledText styledText = viewer.getTextWidget();
		if (styledText.getSelectionCount() > 0) {
					
                    try {
                        // look up StyledText.getSelectionRanges() reflectively; if it
                        // cannot be called, fall back to the single selection range
                        Method method = styledText.getClass().getMethod("getSelectionRanges", null);
                        // The flat array holds pairs (offset, length), e.g. {3,4,20,2} becomes the
                        // ranges {3,4} and {20,2}.
                        int[] sr = (int[])(method.invoke(styledText, null));
                        this.selectionRanges = new int[sr.length/2][2];
                        for (int i = 0, j = 0; i < sr.length; j++) {
                            this.selectionRanges[j][0] = sr[i++];
                            this.selectionRanges[j][1] = sr[i++];
                        }
                    }
                    catch(Throwable ex) {
                        Point sr = styledText.getSelectionRange();
                        this.selectionRanges = new int[][] {{sr.x, sr.y}};
                    }
		}
		else {
                    this.viewer = null;
                    this.selectionRanges = null;
		}
	}
}
