/*
 * Step-out-of-program action driven by the view selection instead of a thread field.
 * selectionChanged keeps the first selected element when it implements IStepProgram. runWithEvent
 * asks that element to step out when its canStepOutProgram check allows it.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.debug.IStepProgram;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Event;

public class StepOutProgram2Action extends ObvivexAbstractAction {

    public static final String rcsid = "$Id: StepOutPrgAction.java,v 1.7 2007/02/28 13:52:38 devuser Exp $";

    /**
     * Element from the last structured selection, or null when the first element could not step
     * programs.
     */
    private IStepProgram selection;

    public StepOutProgram2Action() {
        super("stepOutProgramAction.", IAction.AS_PUSH_BUTTON);
    }

    public void run() { 
    }

    public void run(IAction action) {
        super.run(action);
    }

    public void selectionChanged(IAction action, ISelection sel) {
        // Reset first, so selecting anything else leaves nothing to step until a step-capable
        // element is chosen again.
        selection = null;
        if (sel instanceof IStructuredSelection) {
            Object[] elems = ((IStructuredSelection) sel).toArray();
            if (elems != null && (elems.length > 0)
                    && (elems[0] instanceof IStepProgram)) {
                selection = (IStepProgram) elems[0];
            }
        }
    }

    public void runWithEvent(IAction action, Event e) {
        // canStepOutProgram is asked at click time, so the element's state at that moment decides,
        // not its state when it was selected.
        if (selection != null && selection.canStepOutProgram()) {
            selection.stepOutProgram();
        }
    }
}
