package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexOutlinePage;
import com.obvivex.plugins.editor.annotations.CopyAnnotation;
import com.veryant.commons.editor.util.IOFileStorage;
import com.veryant.commons.editor.util.IOFileStorageEditorInput;

import java.io.File;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.SelectMarkerRulerAction;

/**
 * Action to open copy file
 */
public class CopySelectAnnotationAction extends SelectMarkerRulerAction {
    public static final String rcsid = "$Id: CopySelectAnnotationAction.java,v 1.6 2009/04/06 09:45:22 jdoe Exp $";

    private ObvivexEditor editor;

    private IVerticalRulerInfo verticalRuler;

    private CopyAnnotation annotation;

    /**
     * Constructor
     * 
     * @param bundle the bundle
     * @param prefix the prefix
     * @param editor the editor
     */
    public CopySelectAnnotationAction(ResourceBundle bundle, String prefix,
            ObvivexEditor editor) {
        // Uses the editor's own vertical ruler, so the click line is read from the same ruler the
        // editor draws.
        this(bundle, prefix, editor, editor.getVRuler());
    }

    /**
     * Constructor for CopySelectAnnotationAction.
     * 
     * @param bundle
     * @param prefix
     * @param editor
     * @param ruler
     */
    public CopySelectAnnotationAction(ResourceBundle bundle, String prefix,
            ITextEditor editor, IVerticalRulerInfo ruler) {
        super(bundle, prefix, editor, ruler);
        // If the editor is not a ObvivexEditor, the field stays null, findAnnotation yields null
        // and the action does nothing.
        if (editor instanceof ObvivexEditor) {
            this.editor = (ObvivexEditor) editor;
        }
        verticalRuler = ruler;
        setAccelerator(SWT.F3);
    }

    /**
     * Shared by run and runWithEvent. Opens the copy file of the annotation on the last clicked
     * ruler line, if there is one.
     */
    private void intRun() {
        findAnnotation();
        if (annotation == null) {
            return;
        }
        try {
            IEditorInput input;
            IFile copyfile = annotation.getFile();
            // An annotation with a workspace file opens through the workspace. Otherwise the plain
            // file system path is opened through IOFileStorage.
            if (copyfile != null) {
                input = new FileEditorInput(copyfile);
            } else {
                input = new IOFileStorageEditorInput(new IOFileStorage(new File(
                        annotation.getFilename()), false));
            }
            // match by editor input and editor id
            ObvivexEditor newEditor = (ObvivexEditor) editor.getEditorSite()
                    .getPage().openEditor(input, ObvivexEditor.ID, true,
                            3);
            // The copy file inherits the caller's project only when it has none of its own, so an
            // existing project is kept.
            if (newEditor.getProject() == null && editor.getProject() != null) {
                newEditor.setProject(editor.getProject());
            }
            // Hands the copy annotations over to the new editor, so the copy file can in turn open
            // nested copies.
            annotation.putAllCopyAnnotation(newEditor);

            ObvivexOutlinePage outPage = (ObvivexOutlinePage) editor
                    .getOutlinePage();
            ObvivexOutlinePage newOutPage = (ObvivexOutlinePage) newEditor
                    .getOutlinePage();
            // The new outline shows the caller's input, not the copy file's own. Expansion state
            // is copied only when both tree viewers exist.
            newOutPage.setInput(outPage.getInput());
            if (newOutPage.getTreeViewer() != null
                    && outPage.getTreeViewer() != null) {
                newOutPage.getTreeViewer().setExpandedElements(
                        outPage.getTreeViewer().getExpandedElements());
            }
        } catch (PartInitException e) {
            // Un problema in aprire!!!
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.texteditor.SelectMarkerRulerAction#run()
     */
    public void run() {
        // Opens the copy file first, then lets the superclass do its marker selection.
        intRun();
        super.run();
    }

    /*
     * Finds the annotation at the ruler's last mouse location.
     */
    private void findAnnotation() {
        if (editor == null) {
            annotation = null;
            return;
        }
        int line = verticalRuler.getLineOfLastMouseButtonActivity();
        annotation = editor.getCopyAnnotation(line);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.texteditor.TextEditorAction#runWithEvent(org.eclipse.swt.widgets.Event)
     */
    public void runWithEvent(Event event) {
        // Unlike run, this skips super.run, so no marker selection happens on this path.
        intRun();
    }

    /**
     * The <code>CopySelectAnnotationAction</code> implementation of this
     * <code>IUpdate</code> method enables this action.
     * 
     * @see org.eclipse.ui.texteditor.TextEditorAction#update()
     */
    public void update() {
        // Always enabled. Whether there is anything to open is decided only when the action runs.
        setEnabled(true);
        super.update();
    }

}
