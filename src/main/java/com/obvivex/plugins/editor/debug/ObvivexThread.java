package com.obvivex.plugins.editor.debug;

import com.veryant.debugger.protocol.CommandContinue;
import com.veryant.debugger.protocol.CommandStep;
import com.veryant.debugger.protocol.CommandStepOutParagraph;
import com.veryant.debugger.protocol.CommandStepOutProgram;
import com.veryant.debugger.protocol.CommandStepOver;
import com.veryant.debugger.protocol.CommandSuspend;
import com.veryant.debugger.protocol.DebuggableThread;
import com.veryant.debugger.protocol.Position;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IDisconnect;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.ui.IActionFilter;

/**
 * A Obvivex thread.
 */
public class ObvivexThread extends ObvivexDebugElement implements IDebugElement,	IThread, IStepProgram, IActionFilter, IDisconnect {

	/**
	 * Thread state codes used here: 1 suspended, 2 stepping into, 3 stepping over, 4 stepping out
	 * of a paragraph, 5 stepping out of a program, 6 resumed, 7 suspending.
	 */
	private String name;
	private ObvivexStackFrame[] frames = new ObvivexStackFrame[0];

	private int state;

	private String progName;

	/**
	 * Variables are kept by the thread but exposed only while it is suspended.
	 */
	private List<ObvivexVariable> variables = new ArrayList<ObvivexVariable>();

	private static final IBreakpoint[] emptyBpArray = new IBreakpoint[0];

	/**
	 * Constructor
	 * @param target the associated debug target.
	 * @param l the associated launch.
	 */
	public ObvivexThread(IDebugTarget target, ILaunch l) {
		super(target, l);
	}

	/**
	 * Copies name, state and program name from the debugger's thread description, replacing the
	 * current values.
	 */
	public void init(DebuggableThread dtd) {
		this.name = dtd.getName();
		this.state = dtd.getState();
		this.progName = dtd.getProgramName();
	}

	public void removeAllVariables(){
		variables.clear();
	}

	public void removeVariable(ObvivexVariable var) {
		variables.remove(var);
	}

	public void addVariable(ObvivexVariable var) {
		variables.add(var);
	}

	IVariable[] getVariables(){
		if (hasVariables())
			return (IVariable[]) variables.toArray(new IVariable[variables.size()]);

		return new IVariable[0];
	}

	ObvivexVariable[] getObvivexVariables(){
		return (ObvivexVariable[]) variables.toArray(new ObvivexVariable[variables.size()]);
	}

	/**
	 * False when not suspended, even if variables are stored.
	 */
	boolean hasVariables() {
		if (isSuspended() && !variables.isEmpty())
			return true;

		return false;
	}

	/**
	 * Breakpoints are not tracked per thread, so this always returns
	 * an empty array.
	 */
	public IBreakpoint[] getBreakpoints() {
		return emptyBpArray;
	}

	public String getName() throws DebugException {
		return name;
	}

	public void setName(String n) {
		name = n;
	}

	/*
	 * Thread priorities are not supported.
	 */
	public int getPriority() throws DebugException {
		return 0;
	}

	/**
	 * Return the stack-frame(s) Obvivex has reported.
	 */
	public IStackFrame[] getStackFrames() throws DebugException	{
		// Frames are hidden while running, so views never show stale positions.
		if (isSuspended()) {
			return frames;
		} else {
			return new IStackFrame[0];
		}
	}

	/**
	 * Return the top stack-frame
	 */
	public IStackFrame getTopStackFrame() throws DebugException	{
		IStackFrame sf[] = getStackFrames();
		return (sf.length > 0 ? sf[0] : null );
	}

	/**
	 * Return whether we have stack-frame(s).
	 */
	public boolean hasStackFrames() throws DebugException {
		if (!isTerminated() && isSuspended()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean canResume() {
		return isSuspended();
	}

	public boolean canSuspend() {
		return !isSuspended();
	}

	public boolean isSuspended() {
		// state 1: suspended
		if (state == 1) return true;
		return false;
	}

	/**
	 * Like the other control commands, the state is set and a resume event is fired without
	 * waiting for the debugger's answer.
	 */
	public void suspend() throws DebugException {
		((ObvivexDebugTarget) getDebugTarget()).putAsyncCommand(new CommandSuspend(getName()));
		// state 7: suspending
		setState(7);

		// A resume event with CLIENT_REQUEST is fired while suspend is pending, so views drop the
		// old frames.
		fireResumeEvent(DebugEvent.CLIENT_REQUEST);
	}

	/**
	 * @return <code>true</code> if we can do a single step
	 */
	public boolean canStepInto() {
		return isSuspended();
	}

	/**
	 * @return <code>true</code> if we can step over the next method invocation
	 */
	public boolean canStepOver() {
		return isSuspended();
	}

	/**
	 * @return <code>true</code> if we can do step into and return
	 *  to the caller
	 */
	public boolean canStepReturn() {
		return isSuspended();
	}

	// should be <code>true</code> if stepping has been initiated on this thread
	public boolean isStepping() {
		return false;
	}

	public void setStepping(boolean s) {
	}

	/**
	 * Perform a single step into.
	 */
	public void stepInto() throws DebugException {
		((ObvivexDebugTarget) getDebugTarget()).putAsyncCommand(new CommandStep(getName(), 1));

		// state 2: stepping into
		setState(2);

		// notify listeners that the thread resumed
		fireResumeEvent(DebugEvent.STEP_INTO);
	}

	/**
	 * Step over the next method invocation.
	 */
	public void stepOver() throws DebugException {
		((ObvivexDebugTarget) getDebugTarget()).putAsyncCommand(new CommandStepOver(getName()));

		// state 3: stepping over
		setState(3);

		// notify listeners that the thread resumed
		fireResumeEvent(DebugEvent.STEP_OVER);
	}

	/**
	 * Step out of the current paragraph.
	 */
	public void stepReturn() throws DebugException {
		((ObvivexDebugTarget) getDebugTarget()).putAsyncCommand(new CommandStepOutParagraph(getName()));

		// state 4: stepping out of the paragraph
		setState(4);
		// notify listeners that the thread resumed
		fireResumeEvent(DebugEvent.STEP_RETURN);
	}

	/**
	 * Step out of the current program.
	 *
	 */
	public void stepOutProgram() {
		// Failures are swallowed, because this method cannot throw DebugException.
		try {
			((ObvivexDebugTarget) getDebugTarget()).putAsyncCommand(new CommandStepOutProgram(getName()));

			// state 5: stepping out of the program
			setState(5);
			// notify listeners that the thread resumed
			fireResumeEvent(DebugEvent.STEP_RETURN);
		} catch (DebugException e) {
		}
	}

	/**
	 * Resume (Continue).
	 */
	public void resume() throws DebugException {
		((ObvivexDebugTarget) getDebugTarget()).putAsyncCommand(new CommandContinue(getName()));

		// state 6: resumed
		setState(6);
		// fire a resume event right away
		fireResumeEvent(DebugEvent.CLIENT_REQUEST);
	}

	public boolean canStepOutProgram() {
		return isSuspended();
	}

	/**
	 * @return <code>true</code> if the debugger can disconnect from
	 * its running VM.
	 */
	public boolean canDisconnect() {
		return getDebugTarget().canDisconnect();
	}

	public boolean isDisconnected() {
		return getDebugTarget().isDisconnected();
	}

	/**
	 * Disconnect from the VM.
	 */
	public void disconnect() throws DebugException {
		getDebugTarget().disconnect();
	}

	/**
	 * Can terminate when the debug target can
	 */
	public boolean canTerminate() {
		return getDebugTarget().canTerminate();
	}

	/**
	 * Terminated when the debug target is terminated
	 */
	public boolean isTerminated() {
		return getDebugTarget().isTerminated();
	}

	/**
	 * Terminating a thread terminates the target
	 */
	public void terminate() throws DebugException {
		getDebugTarget().terminate();
	}

	/**
	 * Rebuilds the stack frames from the given positions.
	 */
	public void setPositionStacks(Position[] positionStacks) {
				frames = buildStackFrames(positionStacks);
	}

	/**
	 * Builds the <code>ObvivexStackFrame</code>s for
	 * this thread, in reverse order of the given positions.
	 */
	ObvivexStackFrame[] buildStackFrames(Position[] pos) {
		int length = (pos != null ? pos.length : 0);
		ObvivexStackFrame[] result = new ObvivexStackFrame[length];
		for (int i = 0; i < length; i++) {
			// The frame order is reversed, so for positions [main, sub] the result is [sub, main]
			// and the last position becomes the top frame.
			result[length - 1 - i] = new ObvivexStackFrame(pos[i], this, getDebugTarget(), launch);
		}
		return result;
	}

	/*
	 * @see IActionFilter#testAttribute(Object, String, String)
	 */
	public boolean testAttribute(Object target, String name, String value) {
		if (target instanceof IStepProgram && name.equals("canStepProgram")) { //$NON-NLS-1$
			try	{
				// Compares the attribute value, read as a boolean, with canStepOutProgram; for
				// example "true" matches only while the thread is suspended.
				return new Boolean(value).booleanValue() == ((IStepProgram)target).canStepOutProgram();
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getProgName() {
		return progName;
	}

	public void setProgName(String progName) {
		this.progName = progName;
	}

}
