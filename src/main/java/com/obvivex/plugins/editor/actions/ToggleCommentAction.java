package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.util.PluginUtilities;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Action for (un)commenting lines in a file
 */
public class ToggleCommentAction extends Action
                                    implements IEditorActionDelegate {
    
    private ObvivexEditor editor;

    
    public ToggleCommentAction() {
    }

    
    public ToggleCommentAction(String text, String toolTipText,
            			ImageDescriptor image) {
        setText(text);
        setToolTipText(toolTipText);
        setImageDescriptor(image);
    }
    
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface.action.IAction, org.eclipse.ui.IEditorPart)
     */
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        // The cast fails if this delegate is attached to an editor that is not a ObvivexEditor.
        editor = (ObvivexEditor) targetEditor;
    }


    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        run();
    }


    /* (non-Javadoc)
     * @see org.eclipse.jface.action.Action#run()
     */
    public void run() {
        if (editor == null) {
            return;
        }
        
        // Assumes a text selection; any other selection type causes a ClassCastException.
        TextSelection ts = (TextSelection) editor.getSelectionProvider().getSelection();
        int startLine = -1;
        int endLine = -1;

        IDocument document = editor.getViewer().getDocument();

        // With no selection, only the single line at the start of a non-empty highlight range is
        // toggled.
        if (ts == null || ts.isEmpty()) {
            IRegion hRange = editor.getHighlightRange();
            if (hRange != null && hRange.getLength() > 0) {
                try {
                    startLine = endLine = document.getLineOfOffset(hRange.getOffset());
                } catch (BadLocationException e) {
                }
            }
        } else {
            startLine = ts.getStartLine();
            endLine = ts.getEndLine();
        }
      
        // Neither a selection nor a usable highlight range was found, so there is nothing to do.
        if (startLine < 0) {
            return;
        }
        
        // All edited lines are collected into one buffer and written back in a single replace.
        StringBuffer replaceText = new StringBuffer();

        // find out the tab width
        String tabStr = getSpaces(editor.getConfiguration().getTabWidth(null));
        
        // process lines for editing
        for (int i = startLine; i <= endLine; i++) {
            try {
                IRegion r = document.getLineInformation(i);
                
                String lineText = document.get(r.getOffset(), r.getLength());
                // replace tabs, just in case
                lineText = lineText.replaceAll("\t", tabStr);

                // Format 1 toggles '*' in column 7 (index 6), formats 2 and 3 toggle "*>", and any
                // other value inserts "*>" after the leading blanks.
                switch(editor.getFormat()) {
                case 1:
                    // A '*' indicator in column 7 is replaced by a space, which keeps every column
                    // position unchanged.
                    if (lineText.length() > 6 && lineText.charAt(6) == '*' && !lineText.startsWith("      *>")) {
                    	// this line is already commented,
                    	// just remove the comment sign
                    	replaceText.append(lineText.substring(0, 6));
                    	replaceText.append(" ");
                    	replaceText.append(lineText.substring(7));
                    } else {
                    	String trimmedLineText = leftTrim(lineText);
                    	// An inline "*>" counts as a comment marker only when it is preceded by at
                    	// least 6 blank columns.
                    	if ( trimmedLineText.startsWith("*>") && lineText.length() - trimmedLineText.length() >= 6) {
                    		// this line is already commented,
                    		// just remove the comment sign
                    		int idx = lineText.indexOf("*>"); // find the correct place
                        	replaceText.append(lineText.substring(0, idx));
                        	replaceText.append(lineText.substring(idx+2)); 
                        } else {
                        	// Fixed form
                            if (lineText.length() > 6) {
                                replaceText.append(lineText.substring(0, 6));
                                replaceText.append("*");
                                replaceText.append(lineText.substring(7));
                            } else {
                                replaceText.append(lineText);
                                // Short lines are padded to 6 columns first. For example, "AB"
                                // becomes "AB    *".
                                replaceText.append(getSpaces(6-lineText.length()));
                                replaceText.append("*");
                            }
                        }
                    }
                    break;

                case 2:
                    // Only a "*>" at the very start of the line is treated as a marker; an
                    // indented one gets a second marker added in front.
                    if (lineText.startsWith("*>")) {
                    	// this line is already commented,
                    	// just remove the comment sign
                    	replaceText.append(lineText.substring(2));
                    } else {
                    	// insert "*>" at the start of the line
                    	replaceText.append("*>");
                    	replaceText.append(lineText);
                    }
                    break;

                case 3: {
                	String trimmedLineText = leftTrim(lineText);
                	// Any leading blanks are allowed before the marker, and it is removed in
                	// place.
                	if ( trimmedLineText.startsWith("*>")) {
                		// this line is already commented,
                		// just remove the comment sign
                		int idx = lineText.indexOf("*>"); // find the correct place
                    	replaceText.append(lineText.substring(0, idx));
                    	replaceText.append(lineText.substring(idx+2));
                	} else {
                		// insert "*>" at the start of the line
                		replaceText.append("*>");
                		replaceText.append(lineText);
                	}
                	break;
                }
                    
                default: {
                	String trimmedLineText = leftTrim(lineText);
                	if ( trimmedLineText.startsWith("*>") && lineText.length() - trimmedLineText.length() >= 6) {
                		// this line is already commented,
                		// just remove the comment sign
                		int idx = lineText.indexOf("*>"); // find the correct place
                    	replaceText.append(lineText.substring(0, idx));
                    	replaceText.append(lineText.substring(idx+2)); 
                	} else {
                		// insert "*>" after the leading blanks
                		int idx = lineText.length() - trimmedLineText.length();
                		replaceText.append(lineText.substring(0, idx));
                    	replaceText.append("*>");
                    	replaceText.append(lineText.substring(idx));
                	}
                	break;
                }
                }
                
                // Each line keeps its own delimiter; the last line of the document has none.
                if (document.getLineDelimiter(i) != null)
                    replaceText.append(document.getLineDelimiter(i));
            } catch (BadLocationException ex) {
                // A line that cannot be read is dropped from the replacement text entirely.
                PluginUtilities.log(ex);
            }
        }
        
        // now write the changes
        try {
            int startOffs = document.getLineOffset(startLine);
            // The range spans from the start of startLine through the end of endLine, including
            // its delimiter.
            int length = document.getLineOffset(endLine) + document.getLineLength(endLine) - startOffs;
            // The caret is saved before the replace and restored afterwards, so its offset is kept
            // even though the text moved.
            int caretOffs = editor.getViewer().getTextWidget().getCaretOffset();
            document.replace(startOffs, length, replaceText.toString());
            editor.redraw();
            editor.getViewer().getTextWidget().setCaretOffset(caretOffs);
        } catch (BadLocationException ex) {
            PluginUtilities.log(ex);
        }
    }

            
    /**
     * Returns a string made of the given number of spaces.
     */
    private static String getSpaces(int len) {
        // A zero or negative length gives "".
        StringBuffer sb = new StringBuffer();
        for (int i=0; i < len; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }
     
    
    /**
     * Strips leading spaces and tabs; a blank-only string is returned unchanged.
     */
    private static String leftTrim(String s) {
    	char[] chars = s.toCharArray();
        int i;
    	for (i = 0; i < chars.length; i++) {
    		if ( chars[i] != ' ' && chars[i] != '\t' ) {
    			break;
    		}
    	}
    	// A blank-only input comes back unchanged instead of as "", so callers computing the blank
    	// prefix length get 0.
    	if ( i == chars.length ) {
    		return s;
    	}
    	return new String(chars, i, chars.length - i);
    }


    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
    }

}
