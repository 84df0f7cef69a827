/*
 * Contract for debug elements that can step out of the current program, reporting whether that is
 * allowed and which debug target they belong to.
 */
package com.obvivex.plugins.editor.debug;

import org.eclipse.debug.core.model.IDebugTarget;

public interface IStepProgram {

    String rcsid = "$Id: IStepProgram.java,v 1.2 2007/02/02 16:14:29 devuser Exp $";
    public static final String CAN_STEP_PROGRAM = "canStepProgram"; //$NON-NLS-1$

    boolean canStepOutProgram();

    void stepOutProgram();
    
    IDebugTarget getDebugTarget();
}
