/*
 * Connects the Eclipse debug model to a running debuggee over a TCP socket and keeps Eclipse
 * threads, variables, breakpoints and watchpoints in step with it. The constructor starts a thread
 * that opens the socket. A daemon reader thread then decodes each response, hands it to the
 * dispatch job so a waiting caller can wake, and also handles it on a new thread of its own.
 * Commands go through the job, which pops them from a stack and writes them to the socket, so
 * putSyncCommand blocks until a matching response arrives. The static instance field lets static
 * helpers reach the live session, and it is cleared on termination.
 */
package com.obvivex.plugins.editor.debug;

import com.iscobol.compiler.PreProcessor;
import com.iscobol.compiler.Token;
import com.iscobol.compiler.TokenList;
import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.debug.util.DebuggerParseException;
import com.obvivex.plugins.editor.debug.util.Expression;
import com.obvivex.plugins.editor.debug.util.TokenManager;
import com.obvivex.plugins.editor.debug.util.VarName;
import com.obvivex.plugins.editor.preferences.ObvivexPreferenceInitializer;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.veryant.commons.editor.util.IsFragment;
import com.veryant.commons.editor.util.SwtWorker;
import com.veryant.debugger.protocol.Command;
import com.veryant.debugger.protocol.CommandClearBreakPoint;
import com.veryant.debugger.protocol.CommandClearMonitor;
import com.veryant.debugger.protocol.CommandConnect;
import com.veryant.debugger.protocol.CommandDisplay;
import com.veryant.debugger.protocol.CommandGetInfo;
import com.veryant.debugger.protocol.CommandGetThreads;
import com.veryant.debugger.protocol.CommandGetVariables;
import com.veryant.debugger.protocol.CommandSetBreakPoint;
import com.veryant.debugger.protocol.CommandSetMonitor;
import com.veryant.debugger.protocol.DebuggableThread;
import com.veryant.debugger.protocol.Message;
import com.veryant.debugger.protocol.Monitor;
import com.veryant.debugger.protocol.NumericConstant;
import com.veryant.debugger.protocol.NumericOperation;
import com.veryant.debugger.protocol.NumericOperator;
import com.veryant.debugger.protocol.Operand;
import com.veryant.debugger.protocol.Position;
import com.veryant.debugger.protocol.Response;
import com.veryant.debugger.protocol.ResponseDisplay;
import com.veryant.debugger.protocol.ResponseGetInfo;
import com.veryant.debugger.protocol.ResponseGetVariables;
import com.veryant.debugger.protocol.ResponseListMonitors;
import com.veryant.debugger.protocol.ResponseSetBreakPoint;
import com.veryant.debugger.protocol.ResponseSetMonitor;
import com.veryant.debugger.protocol.TreeElementDisplay;
import com.veryant.debugger.protocol.VariableIdentifier;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.NotSerializableException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IDisconnect;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.sourcelookup.ISourceLookupResult;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsoleView;

/**
 * Debug target for one session. It is registered as a breakpoint listener only after a response
 * with id 6 and return code 0, and it is unregistered in terminated.
 */
public class ObvivexDebugTarget extends ObvivexDebugElement
implements IDebugTarget, IDebugElement, IDisconnect {
	private static final int PROGRAM_FINISHED_RESPONSE_ID = 103;
	private static final int QUIT_COMMAND_ID = 21;
	/**
	 * Marker attribute that, when true, makes breakpointAdded, breakpointChanged and
	 * breakpointRemoved ignore the breakpoint, so nothing is sent to the debuggee for it.
	 */
	public static final String ATTR_SKIP_EVENT = "SKIP_EVENT";
	public static final String VBREAKPOINT_MARKER_TYPE = "com.obvivex.plugins.editor.ObvivexEditor.ObvivexBreakpointMarker";
	public static final String VWATCHPOINT_MARKER_TYPE = "com.obvivex.plugins.editor.ObvivexEditor.ObvivexWatchpointMarker";
	
	/**
	 * Serialises outgoing commands onto the socket and pairs them with responses. Commands wait on
	 * commandStack. Responses pass through the single response slot, which is guarded by the job's
	 * own monitor.
	 */
	class EventDispatchJob extends Job {
		/**
		 * Last in, first out: if several commands queue before run wakes, the newest one is
		 * written first.
		 */
		private Stack commandStack = new Stack();
		/**
		 * Single response slot, filled by responseReceived and emptied by setSyncCommand. Once it
		 * holds programFinishedResponse it keeps that value.
		 */
		private Response response;
		
		public EventDispatchJob() {
			super("PDA Event Dispatch");
			// A system job is kept out of the normal progress UI.
			setSystem(true);
		}
		
		/**
		 * Interrupting the job thread makes the wait in run return CANCEL_STATUS. notifyAll wakes
		 * any setSyncCommand waiters, which find the program-finished sentinel in the response slot
		 * (the reader can no longer deliver it once job is cleared) and return.
		 */
		void mycancel() {
			super.cancel();
			getThread().interrupt();
			
			synchronized(this) {
				response = programFinishedResponse;
				notifyAll();
			}
		}
		
		/**
		 * Queues the command without waiting for any response. notify wakes run, which is the only
		 * thread that waits on commandStack.
		 */
		void setAsyncCommand(Command c) {
			synchronized(commandStack) {
				commandStack.push(c);
				commandStack.notify();
			}
		}

		/**
		 * Called on the reader thread for every response. The sentinel is sticky: once it is set,
		 * later responses are discarded so waiters keep seeing the end of the session. notify
		 * wakes a single waiter in setSyncCommand.
		 */
		synchronized void responseReceived(Response resp) {
			if(response != programFinishedResponse)
				response = resp;
			notify();
		}
		
		/**
		 * Sends the command and then blocks until the reader thread delivers a matching response.
		 * Every response taken from the slot is cleared, even one that does not match, so an
		 * unrelated response that arrives while this waits is dropped rather than kept for another
		 * caller. An interrupt returns the program-finished sentinel instead of a real response; the
		 * sentinel stays in the slot, so every waiter of an ended session returns.
		 */
		Response setSyncCommand(Command cmd) {
			// The command is queued before the wait loop starts. A response that arrives before
			// this thread takes the monitor still lands in the slot and is seen on the first pass.
			setAsyncCommand(cmd);
			
			while(true) {
				synchronized(this) {
					Response resp = response;
					if(resp != programFinishedResponse)
						response = null;
					
					// checkResponse returns false for null, so a first pass over an empty slot
					// falls through to wait.
					if(checkResponse(cmd, resp)) {
						return resp;
					}
					
					try {
						wait();
					} catch (InterruptedException e) {
						return programFinishedResponse;
					}
				}
			}	
		}
		private boolean checkResponse(Command cmd, Response resp) {
			if(resp == null) {
				return false;
			}
			
			if(resp == programFinishedResponse) {
				return true;
			}
			
			switch(cmd.getId()) {
			case 1:	
				if(resp.getId() == 2) {
					CommandDisplay cd = (CommandDisplay)cmd;
					ResponseDisplay rd = (ResponseDisplay)resp;
					return (cd.getVariableIdentifier().getFullName()).equals(
								rd.getVariableIdentifier().getFullName());
				}
				else {
					return false;
				}
			case 9:
				if(resp.getId() == 10) {
					return true;
				}
				else {
					return false;
				}
			case 19:
				if(resp.getId() == 20) {
					return true;
				}
				else {
					return false;
				}
			case 17:
				if(resp.getId() == 18) {
					CommandSetBreakPoint csb = (CommandSetBreakPoint)cmd;
					ResponseSetBreakPoint rsb = (ResponseSetBreakPoint)resp;
					if(csb.getLineNumber() != rsb.getLineNumber()
							|| csb.getFileNumber() != rsb.getFileNumber()
							|| !equals(csb.getParagraphName(), rsb.getParagraphName())
							|| !equals(csb.getProgramName(), rsb.getProgramName())) {
						
						return false;
					}
					else {
						return true;
					}
				}
				else {
					return false;
				}
			case 40:
				if(resp.getId() == 41) {
					return true;
				}
				else {
					return false;
				}
			default:
				return true;
			}
		}
		/**
		 * Null-tolerant string equality: two nulls are equal, and a null never equals a non-null
		 * string.
		 */
		private boolean equals(String s1, String s2) {
			if(s1 != null) {
				if(s2 != null) {
					return s1.equals(s2);
				}
				else {
					return false;
				}
			}
			else {
				if(s2 == null) {
					return true;
				}
				else {
					return false;
				}
			}
		}
		/**
		 * Worker loop of the job. It blocks on the command stack and writes each popped command to
		 * the socket, until quitCommand is popped or mycancel interrupts the wait.
		 */
		protected IStatus run(IProgressMonitor monitor) {
			// The target's creation event is fired only once the job is running, which is after
			// the debuggee accepted the session.
			fireCreationEvent();
			
			while(true) {
				Command cmd = null;
				
				synchronized(commandStack) { 
					while(commandStack.isEmpty()) {
						try {
							commandStack.wait();
						} catch (InterruptedException ex) {
							return Status.CANCEL_STATUS;
						}
					}
					cmd = (Command)commandStack.pop();
				}	

				// Identity test, so only the static quitCommand ends the loop. In that case
				// terminated runs on the job thread.
				if(cmd == quitCommand) {
					terminated();
					return Status.CANCEL_STATUS;
				}
				else {
					// writeCommand swallows write failures, so a broken socket does not end this
					// loop. The loop ends only through quitCommand or an interrupt.
					writeCommand(cmd, socketOutputStream);
				}
			}
		}
	}
	
	/**
	 * Holds a stop flag and the thread to interrupt. stop and isStopped synchronise on the
	 * IOThread object.
	 */
	private abstract class IOThread implements Runnable {
		protected volatile boolean stopRun = false;
		protected Thread thread;
		
		/**
		 * Interrupting a thread does not unblock a socket read. terminated closes the socket
		 * before calling this, and the close makes the blocked read throw.
		 */
		synchronized void stop() {
			if(thread != null) {
				thread.interrupt();
			}
			stopRun = true;
		}
		
		synchronized boolean isStopped() {
			return stopRun;
		}
	}
	
	/**
	 * Reader of the socket's input stream, running in its own daemon thread that is started by the
	 * constructor.
	 */
	private class OutputThread extends IOThread {
		private DataInputStream dis;
		
		OutputThread(DataInputStream dis) {
			this.dis = dis;
			thread = new Thread(this);
			// As a daemon thread, an open session never keeps the JVM from exiting.
			thread.setDaemon(true);
			thread.start();
		}
		
		/**
		 * Each decoded response goes first to the job, to wake a synchronous caller, and then to
		 * handleResponse. Both receive the same object. On an IOException, such as a closed
		 * socket, the sentinel is delivered once and the loop stops.
		 */
		public void run() {
			while(!isStopped()) {
				Response resp;
				try {
					resp = (Response)Message.readMessage(dis);
				} catch (IOException e) {
					resp = programFinishedResponse;
					stop();
				}
				
				// job is null before the id-6 response creates it and after terminated clears it.
				// During those times responses reach only handleResponse.
				if(job != null) {
					job.responseReceived(resp);
				}
				handleResponse(resp);
			}
		}
	}
	
	/**
	 * run recognises this command by reference and ends the session instead of writing anything to
	 * the socket.
	 */
	private static final Command quitCommand = new Command(QUIT_COMMAND_ID) {};

	/**
	 * Sentinel compared by reference in the job and in setSyncCommand. The anonymous subclass
	 * makes it a distinct instance that no decoded message can equal.
	 */
	private static final Response programFinishedResponse =
		new Response(6, PROGRAM_FINISHED_RESPONSE_ID, null) {};
	
	/**
	 * connect tries up to MAX_ATTEMPTS times and sleeps TIMEOUT milliseconds after each failure,
	 * which is at most 10 × 500 = 5000 ms of waiting.
	 */
	private static final int MAX_ATTEMPTS = 10;
	private static final int TIMEOUT = 500;
	
	private String name;
	private IProcess process;
	private IProject project;
	private int port;
	private String host;
	private Socket socket;
	private DataOutputStream socketOutputStream;
	private OutputThread socketOutputThread;
	
	/**
	 * Maps each thread name reported by the debuggee to its ObvivexThread. The same name reuses
	 * the same object until removeTerminatedThreads drops it.
	 */
	private Hashtable threads = new Hashtable();
	/**
	 * Cache of getInfo replies keyed by program name. Nothing in this class removes entries, so a
	 * reply is kept for the target's lifetime.
	 */
	private Hashtable getInfos= new Hashtable();

	/**
	 * Starts as true. It is set to false only for a session without a process, when the thread
	 * list arrives, and back to true in terminated.
	 */
	private boolean disconnected = true;
	/**
	 * Program of the last reported position. Variables are fetched again only when this value
	 * changes.
	 */
	private String lastProgram;
	
	/**
	 * Null until a response with id 6 and return code 0, and null again after terminated.
	 * putAsyncCommand and putSyncCommand do nothing while it is null.
	 */
	private EventDispatchJob job;

	/**
	 * The target whose start ran most recently. Static helpers such as canToggleWatchpoints reach
	 * the session through getDefault.
	 */
	private static ObvivexDebugTarget instance;
	
	/**
	 * Returns before the socket exists. The connection is opened on a separate thread, so a caller
	 * cannot rely on a connected target right after construction.
	 */
	public ObvivexDebugTarget(String name, IProject project, IProcess process, String host, int port,
								ILaunch launch) {
		super(null, launch);

		this.name = name;
		this.project = project;
		this.process = process;
		this.launch  = launch;
		this.host	 = host;
		this.port	 = port;
		
		new Thread() {
			public void run() {
				ObvivexDebugTarget.this.start();
			}
		}.start();
	}
	
	/**
	 * Runs on the UI thread through asyncExec in the thread-list handler. It looks for a console
	 * view that already shows the plugin's console. If there is none, it opens a console view with
	 * the secondary id obvivexIOConsoleView and shows the console there.
	 */
	private void showObviVexConsole() {
	    IWorkbenchPage  activePage =  PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	    IViewReference viewRefs[] = activePage.getViewReferences();
	    boolean found = false;
	    
	    for(int i=0 ; i < viewRefs.length && !found; i++) {
	    	if (viewRefs[i].getId().equals("org.eclipse.ui.console.ConsoleView")) {
	    		IConsoleView consoleView =
	    			(IConsoleView) viewRefs[i].getView(false);
	    		if (consoleView != null && consoleView.getConsole() == ObvivexEditorPlugin.getDefault().getConsole())
	    			found = true;
	    	}
	    }

	    if (!found) {
	    	try {
	    		// VIEW_CREATE creates the view without activating it, so the debug perspective
	    		// keeps focus.
	    		activePage.showView("org.eclipse.ui.console.ConsoleView", "obvivexIOConsoleView", IWorkbenchPage.VIEW_CREATE);
	    		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(ObvivexEditorPlugin.getDefault().getConsole());
	    	}
	    	catch(PartInitException e) {}
	    }	    
	}

	/**
	 * The cast holds because convertVarName always returns a VariableIdentifier.
	 */
	public static VariableIdentifier varNameToVariableIdentifier(VarName vn) {
		return (VariableIdentifier) convertVarName(vn);
	}
	
	/**
	 * Parses the text first. A DebuggerParseException from the parser goes to the caller.
	 */
	public static VariableIdentifier varNameToVariableIdentifier(String vn)
	throws DebuggerParseException {
		return (VariableIdentifier) convertVarName(new VarName(new TokenManager(vn)));
	}
	
	/**
	 * Builds the identifier from the name, its ancestors, subscripts and substring bounds.
	 * Ancestors are joined with OF in enumeration order, so name X with ancestors G1 then R gives
	 * "X OF G1 OF R". Each subscript expression becomes one operand, and a subscript that converts
	 * to null is dropped. Start and length are set only when the name has a subvalue; otherwise
	 * both stay null.
	 */
	private static Operand convertVarName(VarName vn) {
		List subscripts = new ArrayList();
		Operand subvalueStart = null;
		Operand subvalueLength = null;
		
		String ofName = vn.getName();
		// Both conditions are needed: hasAncestor alone with a zero count adds nothing.
		if (vn.hasAncestor() && vn.getNAncestors() > 0)	{
			for (Enumeration ancestorEnum = vn.getAncestors(); ancestorEnum.hasMoreElements();) {
				Object elem = ancestorEnum.nextElement();
				ofName += " OF " + elem.toString();
			}
		}
		if (vn.hasSubscript()) {
			Enumeration subscriptEnum = vn.getSubscripts();
			Object elem = null;
			Operand subscript = null;
			
			while (subscriptEnum.hasMoreElements()) {
				elem = subscriptEnum.nextElement();
				subscript = convertExpressionToOperand((Expression)elem);
				if (subscript != null) {
					subscripts.add(subscript);
				}
			}
		}
		if (vn.hasSubvalue()) {
			subvalueStart = convertExpressionToOperand(vn.getLeftPos());
			subvalueLength = convertExpressionToOperand(vn.getSubLen());
		}

		return new VariableIdentifier(ofName, vn
				.getFullName(), subscripts, subvalueStart, subvalueLength);
	}

	/**
	 * Folds a flat expression from left to right into nested operations, with no operator
	 * precedence. Each operand fills first, or second once first is set. When an operator is
	 * pending, first and second are combined and the result becomes first. Example: the elements
	 * 2, +, 3, *, 4 give (2 + 3) * 4. Nested Expression elements recurse and so act as
	 * parentheses. An empty expression yields null.
	 */
	private static Operand convertExpressionToOperand(Expression exp) {
		Object current = null, first = null, second = null;
		NumericOperator operator = null;
		NumericOperation operation = null;
		for (Enumeration elements = exp.getElements(); elements
				.hasMoreElements();) {
			Object elem = elements.nextElement();
			if (elem instanceof BigDecimal) {
				BigDecimal constant = (BigDecimal) elem;
				if (first == null) {
					current = first = new NumericConstant(constant.toString());
				} else {
					current = second = new NumericConstant(constant.toString());
				}
				// The operation is combined as soon as the right operand arrives, which is why
				// evaluation is strictly left to right.
				if (operator != null) {
					current = first = operation = new NumericOperation(
							(Operand) first, operator, (Operand) second);
					second = null;
					operator = null;
				}
			} else if (elem instanceof Expression.Op) {
				Expression.Op op = (Expression.Op) elem;
				String symbol = "";
				// Op types 0 to 3 map to +, -, : and *. Any other type leaves the symbol empty.
				switch (op.getType()) {
				case 0:
					symbol = "+";
					break;
				case 1:
					symbol = "-";
					break;
				case 2:
					symbol = ":";
					break;
				case 3:
					symbol = "*";
					break;
				}
				operator = new NumericOperator(symbol);
			} else if (elem instanceof VarName) {
				if (first == null) {
					current = first = convertVarName((VarName) elem);
				} else {
					current = second = convertVarName((VarName) elem);
				}
				if (operator != null) {
					current = first = operation = new NumericOperation(
							(Operand) first, operator, (Operand) second);
					second = null;
					operator = null;
				}
				
			}else if (elem instanceof Expression) {
				if (first == null) {
					current = first =convertExpressionToOperand((Expression)elem);
				} else {
					current = second =convertExpressionToOperand((Expression)elem);
				}
				if (operator != null) {
					current = first = operation = new NumericOperation(
							(Operand) first, operator, (Operand) second);
					second = null;
					operator = null;
				}
			}
			

		}
		// current is the last operand or operation built. If the expression ends on an operator,
		// that operator is dropped: 2 followed by + returns just 2.
		return (Operand) current;
	}

	/**
	 * Tries up to MAX_ATTEMPTS connections. On success it starts the reader and wraps the output
	 * stream. If every attempt fails, socket stays null, an error naming the port is logged and
	 * instance is cleared.
	 */
	private void connect() {
		for(int i=0;i<MAX_ATTEMPTS;i++) {
			try {
				socket = new Socket(host, port);
				
				InputStream in  = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				
				socketOutputThread = new OutputThread(
						new DataInputStream(in));
				socketOutputStream = new DataOutputStream(out);
				
				// Stops retrying after the first successful socket. The reader is already running
				// at this point.
				break;
			} catch (IOException ex) {
				try {
					Thread.sleep(TIMEOUT);
				} catch (InterruptedException e) {}
			}
		}
		
		// socket is assigned only by a successful constructor call, so null here means every
		// attempt failed.
		if(socket == null) {
			PluginUtilities.logError(VresourceBundle.getString("conn_refused_msg")+" "+port);
			instance = null;
		}
		else {
			// Written directly, not through the job, because the job is created only when the
			// response with id 6 arrives.
			writeCommand(new CommandConnect(), socketOutputStream);
		}
	}
	
	private void start() {
		// instance is published before connecting, so getDefault returns this target while the
		// connection attempts run.
		instance = this;
		connect();
	}
	
	public static final ObvivexDebugTarget getDefault() {
		return instance;
	}
	
	/**
	 * Returns the cached reply for the program, or asks the debuggee synchronously and caches the
	 * reply. The key ignores threadName, so two threads stopped in the same program share one
	 * reply.
	 */
	public ResponseGetInfo getInfo(String threadName, String programName) {
		ResponseGetInfo info = (ResponseGetInfo)getInfos.get(programName);
		
		if(info == null) {
			info = (ResponseGetInfo)putSyncCommand(
					new CommandGetInfo(threadName, programName));
			
			getInfos.put(programName, info);
		}
		return info;
	}
	
	/**********************************************************************
	 * IDebugTarget
	 **********************************************************************/
	public String getName() throws DebugException {
		return name;
	}

	public IProcess getProcess() {
		return process;
	}
	
	public void refreshVariablesView() {
		refreshDebugView("org.eclipse.debug.ui.VariableView");
	}

	public void removeVariable(ObvivexVariable var) {
		// A variable with no thread is not removed from any list, but the view is still refreshed.
		if (var.getThread() != null) var.getThread().removeVariable(var);
		refreshVariablesView();
	}

	public void removeAllVariables() {
		for(Iterator iterator = threads.values().iterator() ; iterator.hasNext() ; ) {
			((ObvivexThread)iterator.next()).removeAllVariables();
		}
		refreshVariablesView();
	}

	public void refreshBreakpointView() {
		refreshDebugView("org.eclipse.debug.ui.BreakpointView");
	}

	/**
	 * Refreshes the view with the given id in the active page through a SwtWorker. refresh(true)
	 * also updates labels. Nothing happens if the view is not open.
	 */
	public void refreshDebugView(final String id) {
        new SwtWorker(false) {
			public void launch() {
                AbstractDebugView vv = (org.eclipse.debug.ui.AbstractDebugView)PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getActivePage()
                .findView(id);
                if (vv != null) {
                	((StructuredViewer)vv.getViewer()).refresh(true);
                }
			}
		}.start();    
	}

	public IThread[] getThreads() throws DebugException {
		// A snapshot array, so later map changes do not affect the returned array.
		IThread[] threadArray = new IThread[threads.size()];
		threads.values().toArray(threadArray);
		return threadArray;
	}

	/**
	 * With a process, the process decides whether threads count. For an attached session without
	 * one, the disconnected flag decides.
	 */
	public boolean hasThreads() throws DebugException {
		if(getProcess() != null) {
			if(getProcess().isTerminated() || threads.isEmpty()) {
				return false;
			}
			return true;
		}
		else {
			if(isDisconnected() || threads.isEmpty()) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Accepts every breakpoint. The listener methods themselves pick out ObvivexBreakpoint and
	 * ObvivexWatchpoint.
	 */
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		return true;
	}

	public IDebugTarget getDebugTarget() {
		return this;
	}
	
	public boolean canTerminate() {
		// A session without a process can never be terminated through this target.
		if(getProcess() != null) {
			return getProcess().canTerminate();
		}
		else {
			return false;
		}
	}

	public boolean isTerminated() {
		// A session without a process is never reported as terminated. Its end shows through
		// isDisconnected instead.
		if(getProcess() != null) {
			return getProcess().isTerminated();
		}
		else {
			return false;
		}
	}

	public void terminate() throws DebugException {
		terminated();
	}
	
	/**
	 * Searches every page of the active window for the Debug view and returns the first one found,
	 * or null.
	 */
	private static AbstractDebugView findDebugView() {
		IWorkbenchPage pages[] = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPages();
		org.eclipse.debug.ui.AbstractDebugView part;
		for (int i=0; i<pages.length; i++) {
			part = (org.eclipse.debug.ui.AbstractDebugView)pages[i].findView
				("org.eclipse.debug.ui.DebugView");
			if (part != null)
				return part;
		}
		return null;
	}

	/**
	 * Reads the Debug view selection inside a SwtWorker. It returns the thread of a selected stack
	 * frame, or the selected thread itself. Any other selection, an empty selection or a missing
	 * view gives null. The one-element array lets the inner class hand the result back.
	 */
	public static ObvivexThread getSelectedThread() {
		final ObvivexThread selected[] = new ObvivexThread[1];
		
        new SwtWorker(true) {
			public void launch() {
				org.eclipse.debug.ui.AbstractDebugView part = findDebugView();

				if (part != null) {
					ISelection viewSelection = part.getViewer().getSelection();
	
					if (viewSelection instanceof IStructuredSelection) {
						IStructuredSelection ss = (IStructuredSelection)viewSelection;
						
						if (!ss.isEmpty()) {
							Object selObj = ss.getFirstElement();
							
							if (selObj instanceof ObvivexStackFrame)
								selected[0] = (ObvivexThread)((ObvivexStackFrame)selObj).getThread();
							else if (selObj instanceof ObvivexThread == true)
								selected[0] = (ObvivexThread)selObj;
						}
					}
				}
			}
		}.start();    

		return selected[0];
	}
	
	/**
	 * Tears the session down once, because the early return on a null job makes later calls do
	 * nothing. Order: mark disconnected and notify listeners, stop the job so waiting callers
	 * return, drop all threads, clear watchpoint values, reset the editors' current line, end the
	 * process or disconnect the launch, close the socket and reader, stop listening to
	 * breakpoints, then switch perspective according to the preference.
	 */
	private void terminated() {
		if(job == null) {
			return;
		}
		disconnected = true;
		fireTerminateEvent();
		
		// mycancel runs before job is cleared, so blocked setSyncCommand callers still receive the
		// sentinel.
		job.mycancel();
		job = null;
		instance = null;
		
		ArrayList<ObvivexVariable> varList = new ArrayList<ObvivexVariable>();
		for(Iterator iterator = threads.values().iterator() ; iterator.hasNext() ; ) {
			ObvivexThread th = (ObvivexThread)iterator.next();
			
			ObvivexVariable vars[] = th.getObvivexVariables();
				
			for(int i=0 ; i < vars.length ; i++) {
				varList.add(vars[i]);
			}
		}
		
		try {
			// An empty array means no thread survives, so every ObvivexThread is removed and
			// receives a terminate event.
			removeTerminatedThreads(new DebuggableThread[0]);
		} catch (DebugException e1) {}
		
		IBreakpoint[] breakpoints = 
			DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("ObvivexDebugModel");
		for(int i=0 ; i < breakpoints.length ; i++) {
			// Watchpoints remain as workspace breakpoints after the session ends, but the value
			// they show is cleared.
			if(breakpoints[i] instanceof ObvivexWatchpoint) {
				((ObvivexWatchpoint)breakpoints[i]).setValue(null);
			}
		}
		
		resetCurrentLine();

		try {
			// A launched process is terminated. An attached session only disconnects its launch.
			if(getProcess() != null) {
				getProcess().terminate();
			}
			else if (getLaunch() instanceof Launch) {
				((Launch)getLaunch()).disconnect();
			}
		} catch (DebugException e1) {	}
		
		try {
			// Closing the socket first makes the blocked read in the reader thread fail, so that
			// thread leaves its loop.
			socket.close();
			socketOutputThread.stop();
			socketOutputStream.close();
		} catch (IOException e1) {}
		
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
		
		IPreferenceStore store = ObvivexEditorPlugin.getDefault().getPreferenceStore();
		int switchVPerspOpt;
		// Falls back to the store's default when the user never set the option.
		if (store.contains("obvivex.switchback.ispersp"))
			switchVPerspOpt = store.getInt("obvivex.switchback.ispersp");
		else
			switchVPerspOpt = store.getDefaultInt("obvivex.switchback.ispersp");
		final boolean[] switchVPersp = new boolean[1];
		// 0 = always switch back, 2 = ask the user
		if (switchVPerspOpt == ObvivexPreferenceInitializer.YES) {
			switchVPersp[0] = true;
		} else if (switchVPerspOpt == ObvivexPreferenceInitializer.PROMPT) {
			// syncExec waits for the dialog, so the answer is in switchVPersp before the check
			// below runs.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(); 
					MessageDialogWithToggle dialog = MessageDialogWithToggle.openYesNoQuestion(
		 					shell, "Confirm Switch Perspective",
		 					"Do you want to switch back to the obviVex Perspective?",
		 					"Remember my decision",
		 					false, null, null);
					switchVPersp[0] = dialog.getReturnCode() == IDialogConstants.YES_ID;
					
					// Remembering the choice stores YES or NO, so later sessions no longer prompt.
					if (dialog.getToggleState()) {
						int val = switchVPersp[0] ? ObvivexPreferenceInitializer.YES : ObvivexPreferenceInitializer.NO;
						
						store.setValue("obvivex.switchback.ispersp", val);
					}
				}
			});
		}
			
		if (switchVPersp[0]) {
			// asyncExec, so the perspective switch does not block the thread that ended the
			// session.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					try {
						PlatformUI.getWorkbench().showPerspective("ObvivexPerspective",
								PlatformUI.getWorkbench().getActiveWorkbenchWindow());
					} catch (WorkbenchException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public void reloadClasses(String[] classNames) {}

	public boolean canResume() {
		// True if any thread can resume. With no threads it returns false.
		for(Iterator iterator = threads.values().iterator() ; iterator.hasNext() ; ) {
			ObvivexThread th = (ObvivexThread)iterator.next();
			
			if(th.canResume()) {
				return true;
			}
		}
		return false;
	}

	public boolean canSuspend() {
		for(Iterator iterator = threads.values().iterator() ; iterator.hasNext() ; ) {
			ObvivexThread th = (ObvivexThread)iterator.next();
			
			if(th.canSuspend()) {
				return true;
			}
		}
		return false;
	}

	public boolean isSuspended() {
		// True only when every thread is suspended. With no threads the loop never runs, so this
		// returns true.
		for(Iterator iterator = threads.values().iterator() ; iterator.hasNext() ; ) {
			ObvivexThread th = (ObvivexThread)iterator.next();
			
			if(th.isSuspended() == false) {
				return false;
			}
		}
		return true;
	}

	public void resume() throws DebugException {
		// Threads that cannot resume are skipped rather than raising an error.
		for(Iterator iterator = threads.values().iterator() ; iterator.hasNext() ; ) {
			ObvivexThread th = (ObvivexThread)iterator.next();
			
			if(th.canResume()) {
				th.resume();
			}
		}
	}
	
	public void suspend() throws DebugException {
		for(Iterator iterator = threads.values().iterator() ; iterator.hasNext() ; ) {
			ObvivexThread th = (ObvivexThread)iterator.next();
			
			if(th.canSuspend()) {
				th.suspend();
			}
		}
	}
	
	public void putAsyncCommand(Command cmd) {
		// The command is dropped without notice when no job exists, which is before the id-6
		// response or after termination.
		if(job != null) {
			job.setAsyncCommand(cmd);
		}
	}

	public Response putSyncCommand(Command cmd) {
		// Blocks the caller until a matching response arrives. It returns null when there is no
		// job, and the sentinel once the session has ended.
		if(job != null) {
			return job.setSyncCommand(cmd);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Sends every workspace breakpoint of this model to the debuggee, one synchronous round trip
	 * each.
	 */
	private void installDeferredBreakpoints() {
		IBreakpoint[] breakpoints = DebugPlugin.getDefault()
			.getBreakpointManager()
			.getBreakpoints(
				"ObvivexDebugModel");
		
		for(int i=0 ; i < breakpoints.length ; i++) {
			if(breakpoints[i] instanceof ObvivexBreakpoint) {
				installDeferredBreakpoint((ObvivexBreakpoint)breakpoints[i]);
			}
		}
	}

	/**
	 * Installs each workspace watchpoint for the given thread. Only the last non-null reply is
	 * used to refresh watchpoint values.
	 */
	private void installDeferredWatchpoints(ObvivexThread selectedThread) {
		IBreakpoint[] breakpoints = DebugPlugin.getDefault()
		.getBreakpointManager()
		.getBreakpoints(
			"ObvivexDebugModel");
		
		ResponseSetMonitor resp = null;
		for(int i=0 ; i < breakpoints.length ; i++) {
			if(breakpoints[i] instanceof ObvivexWatchpoint) {
				ResponseSetMonitor tmp = installDeferredWatchpoint((ObvivexWatchpoint)breakpoints[i], selectedThread);
				
				if (tmp != null)
					resp = tmp;
			}
		}
		
		if (resp != null)
			refreshMonitors(resp);
	}

	private void installDeferredBreakpoint(ObvivexBreakpoint breakpoint) {
		try {
			// A CoreException while reading the marker skips only this breakpoint.
			putSyncCommand(makeBreakpointCommand(breakpoint));
		} catch (CoreException e) {}
	}

	/**
	 * Returns null when no thread is given, when the variable name does not parse, or when reading
	 * the marker fails.
	 */
	private ResponseSetMonitor installDeferredWatchpoint(ObvivexWatchpoint watchpoint, ObvivexThread selectedThread) {
		try {
			CommandSetMonitor cmd = makeWatchpointCommand(watchpoint, selectedThread);
			if (cmd != null)
				return (ResponseSetMonitor)putSyncCommand(cmd);
		} catch (CoreException e) {}
		return null;
	}
	
	/**********************************************************************
	 * IBreakpointListener
	 **********************************************************************/
	public void breakpointAdded(IBreakpoint breakpoint) {

		// Sends the new or changed breakpoint to the debuggee unless its marker carries
		// ATTR_SKIP_EVENT. A watchpoint is tied to the thread selected in the Debug view; with no
		// selection nothing is sent.
		try {
			if(breakpoint.getMarker().getAttribute(ATTR_SKIP_EVENT, false))
				return;
			
			if(breakpoint instanceof ObvivexBreakpoint) {
				CommandSetBreakPoint cmd =
					makeBreakpointCommand((ObvivexBreakpoint)breakpoint);
				
				if(job != null) {
					putSyncCommand(cmd);
				}
			}
			else if(breakpoint instanceof ObvivexWatchpoint) {
				CommandSetMonitor cmd =
					makeWatchpointCommand((ObvivexWatchpoint)breakpoint, getSelectedThread());
				
				if(job != null && cmd != null) {
					putSyncCommand(cmd);
				}
			}
		} catch (CoreException ex) {
			PluginUtilities.log(ex);
		}
	}

	/**
	 * The program name comes from buildClassName. The same name and line are used by
	 * removeBreakpoint, so a clear matches the set.
	 */
	private CommandSetBreakPoint makeBreakpointCommand(ObvivexBreakpoint lbp)
	throws CoreException {
		return new CommandSetBreakPoint(
					ObvivexDebugTarget.buildClassName(lbp.getFilename()),
					0,
					lbp.getLineNumber(),
					lbp.getFilename(),
					lbp.isEnabled());
	}
	
	/**
	 * Returns null when th is null or the name does not parse. A parse error is printed, not
	 * thrown.
	 */
	private CommandSetMonitor makeWatchpointCommand(ObvivexWatchpoint wp, ObvivexThread th)
	throws CoreException {
		TokenManager tm = new TokenManager(wp.getVariableName());
		CommandSetMonitor command = null;
		if (th == null)
			return null;
		
		try {
			VarName vn = new VarName(tm);
			VariableIdentifier vId = varNameToVariableIdentifier (vn);
			command = new CommandSetMonitor(
					th.getName(),
					th.getProgName(),
					null,
					vId,
					0,
					null,
					wp.isHexadecimal(),
					wp.isEnabled());
		} catch (DebuggerParseException e) {
			e.printStackTrace();
		}
		
		return command;
	} 
	
	/**
	 * Drops the text from the last dot on, turns hyphens into underscores and upper-cases the
	 * rest. "pay-roll.cbl" becomes "PAY_ROLL", and "a.b-c.x" becomes "A.B_C".
	 */
	private static String buildClassName(String filename) {
		int idx = filename.lastIndexOf('.');
		if(idx >= 0) {
			filename = filename.substring(0, idx);
		}
		return filename.replace('-', '_').toUpperCase();
	}
	
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
		// A change is sent again as an add, so toggling enabled resends the set command with the
		// new enabled flag.
		breakpointAdded(breakpoint);
	}

	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
		// Same skip rule as breakpointAdded. Only this model's two breakpoint kinds are handled.
		if(breakpoint.getMarker().getAttribute(ATTR_SKIP_EVENT, false))
			return;
		
		if(breakpoint instanceof ObvivexBreakpoint) {
			removeBreakpoint((ObvivexBreakpoint)breakpoint);
		}
		else if(breakpoint instanceof ObvivexWatchpoint) {
			removeWatchpoint((ObvivexWatchpoint)breakpoint);
		}
	}

	private void removeBreakpoint(ObvivexBreakpoint lbp) {	
		if(job != null) {
			putSyncCommand(new CommandClearBreakPoint(
					ObvivexDebugTarget.buildClassName(lbp.getFilename()),
					0,
					lbp.getLineNumber()));
		}
	}

	/**
	 * Clears the monitor in the program of the currently selected thread. With no selected thread,
	 * or a name that does not parse, nothing is sent.
	 */
	private void removeWatchpoint(ObvivexWatchpoint wp) {

		if(job != null) {
			
				ObvivexThread th = getSelectedThread();
				if (th == null)
					return;
				TokenManager tm = new TokenManager(wp.getVariableName());
				try {
					VarName vn;
					vn = new VarName(tm);
					VariableIdentifier vId = varNameToVariableIdentifier (vn);
					putSyncCommand(
							new CommandClearMonitor(
									th.getName(),
									th.getProgName(),
									null,
									vId));
				} catch (DebuggerParseException e) {
				} catch (DebugException e) {}
				
		}
	}
	
	/**********************************************************************
	 * IDisconnect
	 **********************************************************************/
	public boolean canDisconnect() {
		// Only an attached session that has received its thread list can be disconnected.
		return !disconnected;
	}

	public void disconnect() throws DebugException {
		// Disconnecting uses the same teardown as terminate.
		if(!isDisconnected()) {
			terminate();
		}
	}

	public boolean isDisconnected() {
		return disconnected;
	}

	/**********************************************************************
	 * IMemoryBlockRetrieval
	 **********************************************************************/
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		// Memory blocks are not supported, matching supportsStorageRetrieval returning false.
		throw new DebugException(new Status(
				IStatus.ERROR,
				"com.obvivex.plugins.editor.ObvivexEditor",
				5011,
				VresourceBundle.getString("op_not_supported_msg"),
				null));
	}

	public boolean supportsStorageRetrieval() {
		return false;
	}

	/**********************************************************************
	 * Events dispatching
	 **********************************************************************/
	void refreshMonitors(ResponseListMonitors resp) {
		// Copies each monitor's string value into every watchpoint whose variable name and class
		// name match it, ignoring case. The current program name is turned into a class name with
		// PluginUtilities, so watchpoints of other programs keep their values.
		String progName = PluginUtilities.getObvivexClassName(resp.getCurrentPosition().getProgramName());
		String changedMonitor = null;
		
		for (Object element : resp.getMonitors()) {
			Monitor mon = (Monitor) element;

			// Only the first monitor flagged as changed is logged, even if several changed.
			if(changedMonitor == null && mon.isChanged()) {
				changedMonitor = mon.getVariableIdentifier().getFullName();
			}

			IBreakpoint[] breakpoints = 
				DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("ObvivexDebugModel");
			for(int i=0 ; i < breakpoints.length ; i++) {
				if(breakpoints[i] instanceof ObvivexWatchpoint) {
					ObvivexWatchpoint wp = (ObvivexWatchpoint)breakpoints[i];
						if(wp.getVariableName().equalsIgnoreCase(mon.getVariableIdentifier().getFullName())
							&& wp.getClassName().equalsIgnoreCase(progName)) {
							wp.setValue(mon.getStringValue());
					}
				}
			}
		}
		if(changedMonitor != null) {
			PluginUtilities.logMessage(VresourceBundle.getString("change_var_msg")+" "+changedMonitor, 2);
		}
		refreshBreakpointView();
	}
	/**
	 * Each response is handled on a new thread, so handleResponse0 can wait on a synchronous
	 * command without blocking the reader that must deliver the reply. Responses may therefore be
	 * handled out of order.
	 */
	private void handleResponse(final Response resp) {
		new Thread() {
			public void run() {
				handleResponse0(resp);
			}
		}.start();		
	}
	/**
	 * Dispatches on the response id. Ids 4, 12, 14, 16, 22, 35 and 39 carry a monitor list and
	 * refresh threads, variables and watchpoints. Id 6 starts or ends the session, and id 8
	 * delivers the initial thread list. Any other id is ignored.
	 */
	private void handleResponse0(Response resp) {
		int rc = resp.getReturnCode();
		int msgId = resp.getId();
		
		switch(msgId) {
		case 4:
		case 12:
		case 14:
		case 16:
		case 22:
		case 35:
		case 39:	
			// For id 39 some return codes get their own message. Three of them stop handling, and
			// -10 is logged as a warning.
			if (msgId == 39) {
				if (rc == -10) {
					PluginUtilities.logMessage("Warning: cannot jump to a line inside a block", 8);
					// The warning case is then handled as a success, so the refresh below still
					// runs.
					rc = 0;
				} else if (rc == -9) {
					PluginUtilities.logError("JUMP command not allowed from the 'program-id' location.");
					break;
				} else if (rc == -1) {
					PluginUtilities.logError("JUMP command not supported for this program. Please recompile with -dx option");
					break;
				} else if (rc == -3) {
					PluginUtilities.logError("Invalid line");
					break;
				}
			}
			// Any other non-zero code, including those not matched above, is logged as an
			// unavailable operation.
			if(rc == 0) {
				ResponseListMonitors respListMonitors = (ResponseListMonitors)resp;
				List list = respListMonitors.getServerStatus().getDebuggableThreads();
					
				DebuggableThread[] dtds = new DebuggableThread[list.size()];
				list.toArray(dtds);
				
				try {
					// The order matters: threads missing from the list are dropped first, new
					// names are added next, and only then can initThreads look up every name in
					// the map.
					removeTerminatedThreads(dtds);
					addNewThreads(dtds);
					initThreads(dtds);
					
					for(int i=0 ; i < dtds.length ; i++) {
						// Each thread in state 1 receives the position stack of this one response.
						if(dtds[i].getState() == 1) {
							list = respListMonitors.getPositionStack();
							
							Position[] positionStack = new Position[list.size()];
							list.toArray(positionStack);
							
							((ObvivexThread)threads.get(dtds[i].getName()))
									.setPositionStacks(positionStack);
						}
					}
				} catch (DebugException e1) {}

				boolean requestVariables = false;
				Position currPosition = null;
				currPosition = respListMonitors.getCurrentPosition();
				if (currPosition != null) {
					String program = currPosition.getProgramName();
					if (program != null) {
						// Variables are fetched only when the program changes, so steps within the
						// same program keep the current list.
						if (!PluginUtilities.equals(program, lastProgram)) {
							requestVariables = true;
							this.lastProgram = program; 
						}
					}
				}
				if (requestVariables) {
					// Size and offset limits for the fetched values come from the preference
					// store.
					int maxHexDumpLength = ObvivexEditorPlugin.getIntFromStore("obvivex.debug.maxhexdumplength");
					int hexDumpStartOffset = ObvivexEditorPlugin.getIntFromStore("obvivex.debug.hexdumpstartoffset");
					int maxArrayLength = ObvivexEditorPlugin.getIntFromStore("obvivex.debug.maxarraylength");
					int arrayStartIndex = ObvivexEditorPlugin.getIntFromStore("obvivex.debug.startarrayindex");
					int maxTextLength = ObvivexEditorPlugin.getIntFromStore("obvivex.debug.maxtextlength");
					CommandGetVariables cgv = new CommandGetVariables(respListMonitors.getThreadName(),
							lastProgram,
							4, maxHexDumpLength, hexDumpStartOffset,
							maxArrayLength, arrayStartIndex, maxTextLength);
					// Synchronous call made on this handler thread. The reader keeps running and
					// delivers the reply.
					ResponseGetVariables rgv = (ResponseGetVariables) job.setSyncCommand(cgv);
					
					List treevalues = rgv.getTreevalues();
						
					ObvivexThread thread = (ObvivexThread)threads.get(
							rgv.getThreadName());
					if(thread != null) {
						// The thread's old variables are replaced rather than merged.
						thread.removeAllVariables();
					}
					Iterator it = treevalues.iterator();
					while (it.hasNext()) {
						TreeElementDisplay ted = (TreeElementDisplay)it.next(); 
						// Each top-level element becomes a variable whose name and full name are
						// both the element's name, with no subscripts or substring bounds.
						VariableIdentifier vd = new VariableIdentifier(ted.getName(),
								ted.getName(), Collections.EMPTY_LIST, null, null); 
						ObvivexVariable var = new ObvivexVariable(vd, ted, null, thread,
								rgv.getCurrentPosition().getProgramName(), this, getLaunch());
						if(thread != null) {
							thread.addVariable(var);
						}
					}
				}	
				// Existing values are marked stale so they are read again when next shown.
				refreshVariables();
				// Watchpoint values are updated before the step-end suspend event for the thread
				// named in the response is fired.
				refreshMonitors(respListMonitors);
				
				((ObvivexThread)threads.get(
						respListMonitors.getThreadName())).fireSuspendEvent(
								DebugEvent.STEP_END);
			} else {
				PluginUtilities.logError("Operation Unavailable");
			}
			break;
		case 6:
			if(rc == 0) {
				// Breakpoint edits start reaching the debuggee only from now on. Breakpoints that
				// already exist are sent by installDeferredBreakpoints when the thread list
				// arrives.
				DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
				
				job = new EventDispatchJob();
				job.schedule();
				// The first command the job sends asks for the thread list.
				job.setAsyncCommand(new CommandGetThreads(true));
			}
			else {
				// A failed start tears down only a session whose job exists.
				if(job != null) {
					terminated();
				}
			}
			break;
		// Thread list: installs the breakpoints already defined in the workspace before any thread is
		// shown suspended, opens the source of the first suspended thread that has resolvable source,
		// then installs the watchpoints.
		case 8:
			if(rc == 0) {
				installDeferredBreakpoints();
				List list = resp.getServerStatus().getDebuggableThreads();
				
				DebuggableThread[] dtds = new DebuggableThread[list.size()];
				list.toArray(dtds);
				
				try {
					addNewThreads(dtds);
					initThreads(dtds);
				} catch (DebugException e1) {}
				
				// Only an attached session without a process clears the disconnected flag and
				// brings the plugin console into view.
				if(getProcess() == null) {
					disconnected = false;
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							ObvivexDebugTarget.this.showObviVexConsole();
						}
					});
				}
				
				ObvivexThread firstPausedThread = null;
				boolean openEditor = true;
				for(int i=0 ; i < dtds.length ; i++) {
					if(dtds[i].getState() == 1) {
						
						// Served from the per-program cache after the first thread stopped in that
						// program.
						ResponseGetInfo respGetInfo = getInfo(dtds[i].getName(), dtds[i].getProgramName());
						
						list = respGetInfo.getPositionStack();
						
						Position[] positionStack = new Position[list.size()];
						list.toArray(positionStack);
						
						ObvivexThread th = (ObvivexThread)threads.get(dtds[i].getName());
						th.setPositionStacks(positionStack);
						th.fireSuspendEvent(DebugEvent.BREAKPOINT);
						
						if(firstPausedThread == null) {
							firstPausedThread = th;
						}

						// Only the first suspended thread whose source can be found opens an
						// editor.
						if (openEditor) {
							Position currPosition = respGetInfo.getCurrentPosition();
							ISourceLookupResult result = null;
							ObvivexStackFrame sf = new ObvivexStackFrame(currPosition, th, this, getLaunch());				
							result = DebugUITools.lookupSource(sf,getLaunch().getSourceLocator());
							if ((result != null)) {
								openEditor(result.getEditorInput());
								openEditor = false;
							}
						}
						
					}
				}
				
				// firstPausedThread is null when no thread is suspended. makeWatchpointCommand
				// then returns null, and no watchpoint is installed.
				installDeferredWatchpoints(firstPausedThread);
			}
			else {
				if(job != null) {
					terminated();
				}
			}

			break;
		}
	}

	/**
	 * Marks every value of every thread as needing a refresh. Nothing is fetched here.
	 */
	public void refreshVariables() {
		for(Iterator it = threads.values().iterator() ; it.hasNext() ; ) {
			ObvivexThread thread = (ObvivexThread)it.next();
			for(IVariable var : thread.getVariables()) {
				try {
					((ObvivexValue)var.getValue()).setNeedRefresh(true);
				} catch (DebugException e) {}
			}
		}
	}

	/**
	 * Writes two upper-case hex digits per byte, high nibble first: the bytes 0x1F and 0xA0 give
	 * "1FA0". The mask after the unsigned shift drops the sign bits a negative byte gains when
	 * widened to int. null gives an empty string.
	 */
	public static String getHexString(byte[] value) {
		if (value == null)
			return "";
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < value.length; i++) {
			hex.append(Integer.toHexString((value[i] >>> 4) & 0x0F).toUpperCase());
			hex.append(Integer.toHexString(value[i] & 0x0F).toUpperCase());
		}
		return hex.toString();
	}
	
	private void displayMessage(final String message) {
		new SwtWorker(false) {
			public void launch() {
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	        	MessageBox mb = new MessageBox(shell, SWT.OK);
	        	mb.setMessage(message);
	        	mb.open();
			}
		}.start();
	}
	
	/**
	 * Shows "name = value" in a message box on success. Codes -4 to -7 are logged through
	 * manageError, and any other code is ignored. Type 0 shows the variable's full name, other
	 * types show the env name, and hex responses show the byte value in hex.
	 */
	public void handleResponseDisplay(Response resp) {
		if (!(resp instanceof ResponseDisplay)) {
			PluginUtilities.logError(VresourceBundle.getString("operation_unavailable2_msg"));
			return;
		}
		
		ResponseDisplay respDisplay = (ResponseDisplay) resp;
		String strName;
		String strValue;
		switch (resp.getReturnCode()) {
		case 0:
			respDisplay = (ResponseDisplay)resp;
			strName = (respDisplay.getType() == 0 ? respDisplay.getVariableIdentifier().getFullName()
					: respDisplay.getEnvName());
			strValue = (respDisplay.isHex() ? getHexString(respDisplay.getByteValue()) 
							: respDisplay.getStringValue());
			displayMessage(strName + " = " + strValue);
			break;
		case -4:
		case -5:
		case -6:
		case -7:
			manageError(resp.getReturnCode());
			break;
		}
	}
	

	
	public IProject getProject() {
		return project;
	}
	
	/**
	 * Maps a return code to a logged message. 0 and any unlisted code log nothing.
	 */
	public void manageError(int returnCode) {
		switch (returnCode) {
		case 0:
			//do nothing
			break;
		case -4:
			PluginUtilities.logError(VresourceBundle.getString("var_could_not_be_access_msg"));
			break;
		case -5:
			PluginUtilities.logError(VresourceBundle.getString("var_ambiguous_msg"));
			break;
		case -6:
			PluginUtilities.logError(VresourceBundle.getString("var_unknown_msg"));
			break;
		case -7:
			PluginUtilities.logError(VresourceBundle.getString("var_unavailable_msg"));
			break;
		}
	}

	/**
	 * Opens the input in the editor with ObvivexEditor.ID, activates it and calls
	 * setDebugCurrentLine(0). Any exception, including a failed cast, leaves the result null.
	 */
	private static ObvivexEditor openEditor(final IEditorInput input) {
		final ObvivexEditor[] ret = new ObvivexEditor[1];
		new SwtWorker(true) {
			public void launch() {
				try {
					ret[0] = (ObvivexEditor) PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getActivePage()
							.openEditor(input, ObvivexEditor.ID, true);
					ret[0].setDebugCurrentLine(0);
				} catch (Exception e) {
					return;
				}
			}
		}.start();
		return ret[0];
	}
	
	/**
	 * Removes every tracked thread whose name is missing from the given list. Removal goes through
	 * the iterator so the map is not changed under it, and terminate events fire only after the
	 * loop. Example: with A and B tracked and a list of B and C, only A is removed.
	 */
	void removeTerminatedThreads(DebuggableThread[] to) throws DebugException {
		Vector v = new java.util.Vector();
		
		for(Iterator iterator = threads.values().iterator() ; iterator.hasNext() ; ) {
			ObvivexThread vth = (ObvivexThread)iterator.next();
				
			boolean found = false;
			for(int j=0 ; j < to.length ; j++) {
				if(vth.getName().equals(to[j].getName())) {
					found = true;
					break;
				}
			}

			if(!found) {
				v.addElement(vth);
				iterator.remove();
			}
		}
		
		for(int i=0, n=v.size() ; i < n ; i++) {
			((ObvivexThread)v.elementAt(i)).fireTerminateEvent();
		}
	}
	
	/**
	 * Creates a thread object for each unseen name and fires creation events only after all of
	 * them are in the map. A name repeated in the list creates just one thread.
	 */
	void addNewThreads(DebuggableThread[] dtds) throws DebugException {
		Vector v = new java.util.Vector();
		
		for(int i=0 ; i < dtds.length ; i++) {
			if(threads.get(dtds[i].getName()) == null) { 
				ObvivexThread newThread;
				newThread = new ObvivexThread(this, getLaunch());
				v.addElement(newThread);
				threads.put(dtds[i].getName(), newThread);
			}
		}
		
		for(int i=0, n=v.size() ; i < n ; i++) {
			((ObvivexThread)v.elementAt(i)).fireCreationEvent();
		}
	}
	
	/**
	 * Every name must already be in the map, which is why addNewThreads must run first.
	 */
	void initThreads(DebuggableThread[] dtds) throws DebugException {
		for(int i=0 ; i < dtds.length ; i++) {
			((ObvivexThread)threads.get(dtds[i].getName())).init(dtds[i]);
		}
	}
	
	/**
	 * Clears the debug line marker in every editor of this type that is already created in the
	 * active page. getEditor(false) does not restore editors that are not yet created.
	 */
	private void resetCurrentLine() {
		new SwtWorker(false) {
			public void launch() {
                IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                
                if (w != null) {
                    IWorkbenchPage p = w.getActivePage();
                    
                    if (p != null) {
                        IEditorReference[] editors = p.getEditorReferences();
                        
                        for(int i = 0; i < editors.length; i++) {
                            IEditorPart epart = editors[i].getEditor(false);
                            
                            if (epart instanceof ObvivexEditor) {
                                ((ObvivexEditor)epart).resetDebugCurrentLine();
                            }
                        }
                    }
                }
			}
		}.start();
	}
	public static void toggleLineBreakpoints(ObvivexEditor editor,
				TextSelection selection) throws CoreException {
		// TextSelection start lines are 0-based. The overload below adds one.
		toggleLineBreakpoints(editor, selection.getStartLine());
	}
	/**
	 * Acts only when the selection resolves to a fragment of type 13. It toggles: a watchpoint
	 * with the same storage and name is deleted, otherwise a new one is created.
	 */
	public static void toggleWatchpoints(ObvivexEditor editor, String selection)
	throws CoreException {
		if (editor != null) {
			
			// The resource adapter is tried first, then the plain storage adapter for inputs that
			// are not workspace resources.
			IStorage storage = (IStorage)editor.
				getEditorInput().
					getAdapter(IResource.class);
		
			if(storage == null) {
				storage = (IStorage)editor.
					getEditorInput().
						getAdapter(IStorage.class);
			}
			IsFragment fr = editor.findSelectedFragment(selection);
			if (fr != null && fr.getType() == 13) {
				int lineNumber = fr.getStartLine();
				//searching for already added marker
				IBreakpoint[] breakpoints = 
					DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("ObvivexDebugModel");
				for(int i=0 ; i < breakpoints.length ; i++) {
					if(breakpoints[i] instanceof ObvivexWatchpoint) {
						if(((ObvivexWatchpoint)breakpoints[i]).equals(storage, selection)) {
							breakpoints[i].delete();							
							return;
						}
					}
				}
				//not found
				ObvivexWatchpoint watchpoint = new ObvivexWatchpoint(selection, storage, lineNumber+1, editor);
				DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(watchpoint);								
			}
		}
	}
	
	public static void toggleLineBreakpoints(ObvivexEditor editor, int lineNumber)
		throws CoreException {

		if(editor != null) {

			IStorage storage = (IStorage)editor.
				getEditorInput().
					getAdapter(IResource.class);

			if(storage == null) {
				storage = (IStorage)editor.
					getEditorInput().
						getAdapter(IStorage.class);
			}
			
			IBreakpoint[] breakpoints = 
				DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("ObvivexDebugModel");
			for(int i=0 ; i < breakpoints.length ; i++) {
				if(breakpoints[i] instanceof ObvivexBreakpoint) {
					if(((ObvivexBreakpoint)breakpoints[i]).equals(storage, lineNumber+1)) {
						breakpoints[i].delete();
						return;
					}
				}
			}
			
			ObvivexBreakpoint lineBreakpoint =
				new ObvivexBreakpoint(storage, lineNumber+1, editor);
			
			DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(lineBreakpoint);
		}	
	}

	/**
	 * Reads the full text of the selection's start line, delimiter included, and checks it for a
	 * statement. An invalid line gives false.
	 */
	public static boolean canToggleLineBreakpoints(ObvivexEditor editor, TextSelection selection) {
		if (editor != null) {
			int startLine  = selection.getStartLine();
	        IDocument doc = editor.getViewer().getDocument();
	        String text = null;
			try {
				text = doc.get(doc.getLineOffset(startLine), doc.getLineLength(startLine));
	        } catch (BadLocationException ex) {
	            return false;
	        }
	        return canToggleLineBreakpoints(text);
		}
		return false;
	}
	
	/**
	 * A plain IOException is ignored, so callers cannot tell that the write failed.
	 */
	public void writeCommand(Command cmd, DataOutputStream dos) {
	    try {
	        cmd.writeMessage(dos);
	    } catch (NotSerializableException ex) {
	    	ex.printStackTrace();
	    } catch (IOException ex) {
	    }
	}

	public static boolean canToggleWatchpoints(TextSelection selection) {
		return canToggleWatchpoints(selection.getText());
	}

	/**
	 * True only with a live session, a selected suspended thread, and non-empty text that parses
	 * as a variable name and whose display request returns code 0. The call makes a synchronous
	 * round trip and blocks until the reply arrives. Any exception gives false.
	 */
	public static boolean canToggleWatchpoints(String selection) {
		ObvivexThread th;
		if(	getDefault() != null &&
			(th = getSelectedThread()) != null &&
			 th.isSuspended() &&
			 (selection != null && selection.length() > 0)) {
			VariableIdentifier vId = null;
			TokenManager tm = new TokenManager(selection);
			try {
				VarName vn = new VarName(tm);
				vId = varNameToVariableIdentifier (vn);
				ResponseDisplay rd = (ResponseDisplay) ObvivexDebugTarget.getDefault().
					putSyncCommand(new CommandDisplay(
							th.getName(),
							th.getProgName(),
							vId,
							false,
							false));
				if (rd != null &&
					rd.getReturnCode() == 0) {
					return true;
				}
			}
			catch (Exception ex) {
			}
		}
		return false;
	}
	/**
	 * Looks the watchpoint up by storage and name, using the same adapter order as the toggle
	 * methods. Returns null when none matches or the editor is null.
	 */
	public static ObvivexWatchpoint findWatchpoint(ObvivexEditor editor, String name) throws CoreException {
		if(editor != null) {
			IStorage storage = (IStorage)editor.
				getEditorInput().
					getAdapter(IResource.class);
			
			if(storage == null) {
				storage = (IStorage)editor.
					getEditorInput().
						getAdapter(IStorage.class);
			}
			
			IBreakpoint[] breakpoints = 
				DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("ObvivexDebugModel");
			for(int i=0 ; i < breakpoints.length ; i++) {
				if(breakpoints[i] instanceof ObvivexWatchpoint) {
					if(((ObvivexWatchpoint)breakpoints[i]).equals(storage, name)) {
						return (ObvivexWatchpoint) breakpoints[i];
					}
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * lineNumber is 1-based here, since LineNumberReader reports 1 after the first line is read.
	 * Returns false when the file has fewer lines or cannot be read. The stream is closed on every
	 * path.
	 */
	public static boolean canToggleLineBreakpoints(IFile file, int lineNumber) {
		InputStream is = null;

		try {
			is = file.getContents();
			LineNumberReader reader = new LineNumberReader(
					new InputStreamReader(is));

			String line = reader.readLine();

			while (line != null) {
				if (reader.getLineNumber() == lineNumber) {
					return canToggleLineBreakpoints(line);
				}
				line = reader.readLine();
			}

		} catch (Exception e) {
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return false;
	}

	/**
	 * Tokenises the text and returns true as soon as any token is a statement word. Null or empty
	 * text gives false.
	 */
	public static boolean canToggleLineBreakpoints(String text) {
		boolean foundStmt = false;
		
		if(text != null && text.length() != 0) {
            TokenList tl = PreProcessor.tokenizer(new StringBuffer(text), '.', true, null);

            for(Token tk = tl.getFirst(); tk != null && !foundStmt; tk = tl.getNext()) {
                if(ObvivexEditor.isStatement(tk.getWord())) {
                    foundStmt = true;
                }
            }
        }
		return foundStmt;
	}

}
