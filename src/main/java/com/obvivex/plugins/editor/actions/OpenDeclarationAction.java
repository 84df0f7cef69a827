/*
 * Selects the declaration of the stored fragment through the editor's outline page. setSelection
 * must supply the fragment before run is called. run then feeds the fragment to the outline page's
 * selectionChanged.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexOutlinePage;
import com.obvivex.plugins.editor.VresourceBundle;
import com.veryant.commons.editor.util.IsFragment;

import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * 'InterfaceDebug':Open Declaration
 * This action selects the declaration of the selected fragment
 * through the editor's outline page.
 */
public class OpenDeclarationAction extends TextEditorAction {
	
	private ObvivexEditor editor = null;
	private IsFragment selection = null ;
	
	/** ID of the action. */
    public static final String ID = "com.obvivex.plugins.editor.actions.OpenDeclarationAction"; //$NON-NLS-1$

	
	public OpenDeclarationAction( ObvivexEditor editor ) {
        super(VresourceBundle.getBundle(), "openDeclarationAction.", editor); //$NON-NLS-1$
        this.editor = editor;
	}

    public void run() {
        if ( this.editor!=null && this.selection!=null ) {
        	// The cast requires the editor's outline page to be an ObvivexOutlinePage.
        	ObvivexOutlinePage outPage = (ObvivexOutlinePage)editor.getOutlinePage();
        	// Passing null before the fragment means each run presents the fragment to the outline
        	// page as a fresh selection.
        	outPage.selectionChanged(null,null);
        	outPage.selectionChanged(selection,null);
        }
    }

	public IsFragment getSelection() {
		return this.selection;
	}

	public void setSelection(IsFragment selection) {
		this.selection = selection;
	}

}
