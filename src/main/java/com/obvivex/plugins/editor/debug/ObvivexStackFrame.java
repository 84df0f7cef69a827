/*
 * Debug-model stack frame that reports a position received from the debugger and forwards
 * everything else to its owning thread. Variables, stepping, resume, suspend, terminate and
 * action-filter tests all call the same ObvivexThread, so every frame of a thread shares that
 * thread's variables and run state. It has no registers, and its character range is reported as
 * unknown, so only the line number locates it in the source.
 */
package com.obvivex.plugins.editor.debug;

import com.veryant.debugger.protocol.Position;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.ui.IActionFilter;

/**
 * One frame of a Obvivex thread: wraps a debugger position (program, paragraph, line and file).
 * Variables, stepping and run control belong to the thread.
 */
public class ObvivexStackFrame extends ObvivexDebugElement implements IStackFrame, IStepProgram, IActionFilter {

	/**
	 * Never replaced, so the frame always describes the position it was created with.
	 */
	private final Position pos;
	private final ObvivexThread thread;

	public ObvivexStackFrame(Position pos, ObvivexThread thread, IDebugTarget target, ILaunch launch) {
		super(target, launch);
		this.pos = pos;
		this.thread = thread;
	}

	public IThread getThread() {
		return thread;
	}

	public String getProgramName() {
		return pos.getProgramName();
	}

	/**
	 * The file name as the debugger reports it.
	 */
	public String getFilename() {
		return pos.getFileName();
	}

	/**
	 * The file name without its folder, whichever separator the debugger used.
	 */
	public String getBaseFilename() {
		String fn = getFilename();
		if (fn == null) return null;
		// Takes the later of the last '/' and the last '\'; with neither present both are -1 and
		// the whole name is kept. Example: "src\lib/PROG.cbl" gives "PROG.cbl".
		return fn.substring(Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\')) + 1);
	}

	/**
	 * 1-based, as the debugger reports it.
	 */
	public int getLineNumber() throws DebugException {
		return pos.getLineNumber();
	}

	public int getCharStart() throws DebugException {
		// -1 is the debug model's value for an unknown character range, leaving the line number to
		// place the frame.
		return -1;
	}

	public int getCharEnd() throws DebugException {
		return -1;
	}

	public String getName() throws DebugException {
		return toString();
	}

	/**
	 * Label of the frame in the Debug view, e.g. "PROG (MAIN-PARA) line 12".
	 */
	public String toString() {
		String par = pos.getParagraphName();
		return pos.getProgramName() + (par != null && par.length() > 0 ? " (" + par + ")" : "")
				+ " line " + pos.getLineNumber();
	}

	public IVariable[] getVariables() throws DebugException {
		// Taken from the thread, so every frame of the thread shows the same variables whichever
		// frame is selected.
		return thread.getVariables();
	}

	public boolean hasVariables() throws DebugException {
		return thread.hasVariables();
	}

	public IRegisterGroup[] getRegisterGroups() throws DebugException {
		// An empty array, in line with hasRegisterGroups returning false.
		return new IRegisterGroup[0];
	}

	public boolean hasRegisterGroups() throws DebugException {
		return false;
	}

	public boolean canStepInto() {
		return thread.canStepInto();
	}

	public boolean canStepOver() {
		return thread.canStepOver();
	}

	public boolean canStepReturn() {
		return thread.canStepReturn();
	}

	public boolean isStepping() {
		return thread.isStepping();
	}

	public void stepInto() throws DebugException {
		// Stepping from any frame steps the whole thread; the frame itself holds no run state.
		thread.stepInto();
	}

	public void stepOver() throws DebugException {
		thread.stepOver();
	}

	public void stepReturn() throws DebugException {
		thread.stepReturn();
	}

	public boolean canStepOutProgram() {
		return thread.canStepOutProgram();
	}

	public void stepOutProgram() {
		thread.stepOutProgram();
	}

	public boolean canResume() {
		return thread.canResume();
	}

	public boolean canSuspend() {
		return thread.canSuspend();
	}

	public boolean isSuspended() {
		return thread.isSuspended();
	}

	public void resume() throws DebugException {
		thread.resume();
	}

	public void suspend() throws DebugException {
		thread.suspend();
	}

	public boolean canTerminate() {
		return thread.canTerminate();
	}

	public boolean isTerminated() {
		return thread.isTerminated();
	}

	public void terminate() throws DebugException {
		thread.terminate();
	}

	/*
	 * @see IActionFilter#testAttribute(Object, String, String)
	 */
	public boolean testAttribute(Object target, String name, String value) {
		// Actions enabled for a selected frame follow the same tests as for its thread.
		return thread.testAttribute(target, name, value);
	}
}
