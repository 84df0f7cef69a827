/*
 * Base for editor actions that keep the editor they were built for and read its current text
 * selection; subclasses supply run() and the update() required by IUpdate.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditor;

import java.util.ResourceBundle;

import org.eclipse.jface.text.TextSelection;
import org.eclipse.ui.texteditor.IUpdate;
import org.eclipse.ui.texteditor.ResourceAction;

/**
 * This class represents the abstract action of the
 * editor plugin. 
 * 
 */
public abstract class ObvivexEditorAction extends ResourceAction implements IUpdate {

    private ObvivexEditor editor;

    public ObvivexEditorAction(ResourceBundle bundle, String prefix, int style, ObvivexEditor editor) {
        super(bundle, prefix, style);
        this.editor = editor;
    }

    public ObvivexEditor getObvivexEditor() {
        return editor;
    }

    /**
     * Gets the selection.
     *
     * @return the selection
     */
    public final TextSelection getSelection() {
        // The cast assumes the editor's selection provider yields a TextSelection; any other
        // selection type throws ClassCastException here.
        return (TextSelection) editor.getSelectionProvider().getSelection();
    }
    
}
