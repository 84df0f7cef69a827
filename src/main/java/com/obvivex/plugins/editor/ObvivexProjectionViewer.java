package com.obvivex.plugins.editor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.custom.LineBackgroundListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;

/**
 * ObvivexProjectionViewer
 */
public class ObvivexProjectionViewer extends ProjectionViewer {

    /** Revision identifier. */
    public static final String rcsid =
        "$Id: IscobolProjectionViewer.java,v 1.2 2008/10/02 10:14:17 devuser Exp $";

    /**
     * Text widget that only accepts line background listeners through
     * addMyLineBackgroundListener and suppresses redraws while redraw is off.
     */
    private class MyStyledText extends StyledText {
        MyStyledText(Composite parent, int style) {
            super(parent, style);
        }

        /**
         * Called when a new LineBackgroundListener is added. It is disabled;
         * use addMyLineBackgroundListener instead.
         * @param listener the listener to be added
         */
        public void addLineBackgroundListener(LineBackgroundListener listener) {
            // Ignore
        }

        /**
         * Called when a LineBackgroundListener is removed. It is disabled.
         * @param listener the listener to be removed
         */
        public void removeLineBackgroundListener(LineBackgroundListener
                listener) {
            // Ignore
        }

        /**
         * @return the number of white space chars for the tab
         */
        public int getTabs() {
        	// Tab width comes from the editor; this assumes the editor has been set, which happens
        	// only after the superclass constructor has finished.
        	return ObvivexProjectionViewer.this.editor.getTabWidth();
        }

        void addMyLineBackgroundListener(LineBackgroundListener listener) {
            // This is the only way to register a listener, because the public add method is
            // overridden to do nothing.
            super.addLineBackgroundListener(listener);
        }
        
        /**
         * The font has changed so we possibly need to refresh the line 
         * styles.
         */
		public void setFont(Font f) {
			super.setFont(f);
			// setFont can run while the superclass constructor is still executing, before the
			// editor field is assigned.
			if (ObvivexProjectionViewer.this.editor != null) {
				ObvivexProjectionViewer.this.editor.refreshEditor();
			}
		}
        
        /**
         * prevents overzealous screen refreshes
         */
        public void redraw() {
            // While redraw is off, repaint requests are dropped; SetRedraw(true) issues one redraw
            // to catch up.
            if (ObvivexProjectionViewer.this.redraw) {
                super.redraw();
            }
        }

    }

    /**
     * Assigned after the superclass constructor, so widget callbacks made during construction see
     * null.
     */
    private ObvivexEditor editor;
    private boolean redraw = true;

    /**
     * Creates a new instance of ProjectionViewer.
     * @param editor the editor associated
     * @param parent the parent composite
     * @param ruler the vertical ruler
     * @param overviewRuler the overview ruler
     * @param showsAnnotationOverview shows the annotation overview
     * @param styles the styles to be associated with the viewer
     */
    public ObvivexProjectionViewer(ObvivexEditor editor,
            Composite parent,
            IVerticalRuler ruler,
            IOverviewRuler overviewRuler,
            boolean showsAnnotationOverview,
            int styles) {
        super(parent, ruler, overviewRuler, showsAnnotationOverview, styles);
        this.editor = editor;
    }

    /**
     * Return the associated editor.
     * @return the editor associated to this viewer.
     */
    ObvivexEditor getEditor() {
        return this.editor;
    }
    
    /**
     * Always disabled: tabs are not converted to spaces.
     */
    public void setTabsToSpacesConverter(IAutoEditStrategy converter) {
        // ignore
    }

        
    /**
     * Updates the text listeners only while redraw is enabled.
     */
    protected void updateTextListeners(TextViewer.WidgetCommand cmd) {
        // Text listener updates are skipped while redraw is off. They are not replayed when redraw
        // is turned back on.
        if (redraw) {
            super.updateTextListeners(cmd);
        }
    }

    
    protected void shift(boolean useDefaultPrefixes, boolean right,
            boolean ignoreWhitespace) {

        // A left shift with no selection deletes spaces back to the previous tab stop instead of
        // shifting lines; any selection or a right shift uses the inherited behaviour.
        if (!right && getTextWidget().getSelectionCount() <= 0) {
            
            int curOffs = widgetOffset2ModelOffset(getTextWidget().getSelection().x);

            // Column of the caret within its line, zero-based; it stays 1 only if the lookup below
            // fails, and then the method has already returned.
            int lineOffs = 1;
            IRegion lineRegion = null;
            String line = null;
            try {
                lineRegion = getDocument().getLineInformationOfOffset(
                        curOffs);
                lineOffs = curOffs - lineRegion.getOffset();
                line = getDocument().get(lineRegion.getOffset(), lineRegion
                        .getLength());
            }
            catch (BadLocationException x) {
                // The caret offset is outside the document, so nothing is removed.
                return;
            }

            // Get the previous tabStop
            int[] tabStops = editor.getTabStops();
            // Tab stops are one-based columns, hence the minus one. Scanning from the end finds
            // the last stop left of the caret; for example, stops {8,12} with the caret at column
            // 10 give 7. A stop at column 1 yields 0, which the loop cannot tell apart from "none
            // found".
            int previousTabStop = 0;
            for (int i = tabStops.length - 1; i >= 0 && previousTabStop == 0; i--) {
                if (tabStops[i] - 1 < lineOffs) {
                    previousTabStop = tabStops[i] - 1;
                }
            }
            
            // Past the last tab stop, advance in steps of the default tab width.
            if (tabStops.length > 0 && previousTabStop == tabStops[tabStops.length - 1] - 1) {
                // Example: last stop 73 (index 72), tab width 4, caret at column 81: the stop
                // moves to 76 and stops there because 81 is not greater than 80.
                int defaultTabWidth = editor.getTabWidth();
                while (lineOffs > previousTabStop + defaultTabWidth) {
                    previousTabStop += defaultTabWidth;
                }
            }
                
            // Get the previous non white space char
            int previousNoSpaceCharIdx = lineOffs;
            // Walks left over blanks only; ends at -1 when everything before the caret is blank.
            // Tab characters count as non-blank.
            while (--previousNoSpaceCharIdx >= 0) {
                char c  = line.charAt(previousNoSpaceCharIdx);
                if (c != ' ') {
                    break;
                }
            }
            
            
            // Flush out the previous spaces.
            int start = Math.max(previousTabStop, previousNoSpaceCharIdx + 1);
            int length =  lineOffs - start;
            if (length > 0) {
                IUndoManager manager = getUndoManager();
                // Wrapped in a compound change so a single undo restores the removed spaces.
                manager.beginCompoundChange();
                getTextWidget().replaceTextRange(
                        modelOffset2WidgetOffset(lineRegion.getOffset()) + start,
                        length, "");
                manager.endCompoundChange();
            }
        }
        else {
            super.shift(useDefaultPrefixes, right, ignoreWhitespace);
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.source.projection.ProjectionViewer#createTextWidget(org.eclipse.swt.widgets.Composite, int)
     */
    protected StyledText createTextWidget(Composite parent, int styles) {
        return new MyStyledText(parent, styles);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.source.projection.ProjectionViewer#setDocument(org.eclipse.jface.text.IDocument, org.eclipse.jface.text.source.IAnnotationModel, int, int)
     */
    public void setDocument(IDocument document, 
                            IAnnotationModel annotationModel, 
                            int modelRangeOffset, 
                            int modelRangeLength) {
        if (annotationModel == null) {
            // A document with no annotation model still gets an empty one, so the projection
            // support always has a model to attach to.
            annotationModel = new AnnotationModel();
        }
        super.setDocument(document, annotationModel, 
                modelRangeOffset, modelRangeLength);
    }
    
    /**
     * Throws ClassCastException if the widget was not created by createTextWidget.
     */
    protected void addMyLineBackgroundListener(LineBackgroundListener listener) {
        ((MyStyledText)this.getTextWidget()).addMyLineBackgroundListener(listener);
    }
    
    /**
     * Find and select occurrences for a string starting
     * at the given find index. This method may or may not
     * wrap the search.
     *
     * @param startPosition the index from which to start the search.
     * @param findString the text to search for.
     * @param forwardSearch the direction in which to search. True searches
     *   from the cursor position toward the end of the file.
     * @param caseSensitive the case sensitivity when searching.
     * @param wholeWord the whole word when searching.
     * @param regExSearch should a regular expression search be performed?
     * @return the position at which the string is found, or -1 if
     * not found.
     */
    public int findAndSelect(int startPosition, 
                                   String findString, 
                                   boolean forwardSearch, 
                                   boolean caseSensitive, 
                                   boolean wholeWord, 
                                   boolean regExSearch) {
        
        
        return super.findAndSelect(startPosition, findString, forwardSearch, 
                caseSensitive, wholeWord, regExSearch);
    }
    
    /**
     * Sets the redraw flag.
     * @param r the redraw flag.
     */
    public void SetRedraw(boolean r) {
        if (redraw != r) {
            redraw = r;
            if (redraw && getTextWidget() != null) {
                // Only the change from off to on forces a repaint; setting the same value again
                // does nothing, and a closed editor (no widget) is not repainted.
                getTextWidget().redraw();
            }
        }
    }


}
