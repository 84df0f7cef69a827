/*
 * Ruler action delegate that lets the user open a copy file from an editor's vertical ruler.
 * setActiveEditor stores the caller action and, when the target is an ObvivexEditor, that editor;
 * the other methods read these two fields, so they do nothing until it has run. createAction
 * builds the delegate's CopySelectAnnotationAction. menuAboutToShow adds a second such action to
 * the ruler menu only when the last clicked ruler line carries a copy annotation. A left-button
 * release runs the stored caller action.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.VresourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.AbstractRulerActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Action to open copy file
 */
public class CopySelectRulerAction extends AbstractRulerActionDelegate {
    public static final String rcsid = "$Id: CopySelectRulerAction.java,v 1.2 2008/02/27 14:39:54 jdoe Exp $";

    /**
     * Action handed in by the last setActiveEditor call; mouseUp runs it on a left-button release.
     */
    private IAction callerAction;
    
    private ObvivexEditor editor;

    /**
     * Creates an action for this line number ruler.
     */
    protected IAction createAction(ITextEditor editor,
            IVerticalRulerInfo rulerInfo) {
        // Uses the four-argument constructor, so a non-Obvivex editor yields an action that finds
        // no annotation and opens nothing.
        return new CopySelectAnnotationAction(VresourceBundle.getBundle(),
                "openCopyAction.", // $NON-NLS-1$
                editor, rulerInfo);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.texteditor.AbstractRulerActionDelegate#menuAboutToShow(org.eclipse.jface.action.IMenuManager)
     */
    public void menuAboutToShow(IMenuManager manager) {
        super.menuAboutToShow(manager);

        // The entry is added only when the line of the last ruler click has a copy annotation; it
        // is built on the stored editor, not on the delegate's own action.
        if (findAnnotation()) {
            manager.add(new CopySelectAnnotationAction(VresourceBundle
                    .getBundle(), "openCopyAction.", editor));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.texteditor.AbstractRulerActionDelegate#mouseDoubleClick(org.eclipse.swt.events.MouseEvent)
     */
    public void mouseDoubleClick(MouseEvent e) {
        super.mouseDoubleClick(e);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.texteditor.AbstractRulerActionDelegate#mouseDown(org.eclipse.swt.events.MouseEvent)
     */
    public void mouseDown(MouseEvent e) {
        super.mouseDown(e);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.texteditor.AbstractRulerActionDelegate#mouseUp(org.eclipse.swt.events.MouseEvent)
     */
    public void mouseUp(MouseEvent e) {
        super.mouseUp(e);
        
        // Only button 1 runs the caller action; other buttons just get the inherited handling.
        if (e.button == 1) {
            if (callerAction != null) {
                callerAction.run();
            }
        }
        
    }

    public void setActiveEditor(IAction callerAction, IEditorPart targetEditor) {
        super.setActiveEditor(callerAction, targetEditor);
        // A non-Obvivex target leaves the previously stored editor in place, while callerAction is
        // always replaced.
        if (targetEditor instanceof ObvivexEditor) {
            editor = (ObvivexEditor) targetEditor;
        }
        this.callerAction = callerAction;
    }

    // restituisce true se trova un IsCopy
    private boolean findAnnotation() {
        if (editor == null) {
            return false;
        }
        // Takes the line from the stored editor's own ruler, the same line
        // CopySelectAnnotationAction later resolves.
        int line = editor.getVRuler().getLineOfLastMouseButtonActivity();
        if (editor.getCopyAnnotation(line) != null) {
            return true;
        }
        return false;
    }
}
