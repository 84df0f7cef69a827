/*
 * Supplies the compare framework with a text merge viewer whose panes are colored line by line
 * through ObvivexEditor.lineGetStyle. Each text viewer the merge viewer configures gets a line
 * style listener, which asks for the styles of a line from its text and its offset in the widget.
 */
package com.obvivex.plugins.editor;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IViewerCreator;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.widgets.Composite;

public class ObvivexViewerCreator implements IViewerCreator {

    public static final String rcsid = "$Id: IscobolViewerCreator.java,v 1.2 2007/11/22 12:37:04 devuser Exp $";

    private static class MyLineStyleListener implements LineStyleListener {
		public void lineGetStyle(LineStyleEvent event) {
            event.styles = ObvivexEditor.lineGetStyle(event.lineText, event.lineOffset, null);
        }
    }
    
    private static class MyTextMergeViewer extends TextMergeViewer {

        MyTextMergeViewer(Composite parent,CompareConfiguration config){
        	super(parent,config);
        }
        
        protected void configureTextViewer(TextViewer textViewer){
        	// TextMergeViewer calls this for each of its text viewers, so every pane gets its own
        	// listener.
        	textViewer.getTextWidget().addLineStyleListener(new MyLineStyleListener());
        }
        
        public void setInput(Object input){
        	super.setInput(input);
        	
        }
        
    };

    /**
     * A new merge viewer is created for every request.
     */
    public Viewer createViewer(Composite parent, CompareConfiguration config) {
        return new MyTextMergeViewer(parent, config);
    }

}
