// Stand-in for the outside COBOL runtime's debugger (com.veryant.obvivex.debug): the debug server that a
// debugged program runs with. It listens on the loopback interface, serves one IDE connection with the
// debugger protocol, and receives the program's debug hooks.
package com.veryant.obvivex.debug;

import com.veryant.debugger.protocol.Command;
import com.veryant.debugger.protocol.CommandClearBreakPoint;
import com.veryant.debugger.protocol.CommandClearMonitor;
import com.veryant.debugger.protocol.CommandConnect;
import com.veryant.debugger.protocol.CommandContinue;
import com.veryant.debugger.protocol.CommandDisplay;
import com.veryant.debugger.protocol.CommandGetInfo;
import com.veryant.debugger.protocol.CommandGetThreads;
import com.veryant.debugger.protocol.CommandGetVariables;
import com.veryant.debugger.protocol.CommandJump;
import com.veryant.debugger.protocol.CommandLet;
import com.veryant.debugger.protocol.CommandSetBreakPoint;
import com.veryant.debugger.protocol.CommandSetMonitor;
import com.veryant.debugger.protocol.CommandStep;
import com.veryant.debugger.protocol.CommandStepOutParagraph;
import com.veryant.debugger.protocol.CommandStepOutProgram;
import com.veryant.debugger.protocol.CommandStepOver;
import com.veryant.debugger.protocol.CommandStepTo;
import com.veryant.debugger.protocol.CommandSuspend;
import com.veryant.debugger.protocol.DebuggableThread;
import com.veryant.debugger.protocol.Message;
import com.veryant.debugger.protocol.MessageIds;
import com.veryant.debugger.protocol.Monitor;
import com.veryant.debugger.protocol.Position;
import com.veryant.debugger.protocol.Response;
import com.veryant.debugger.protocol.ResponseClearBreakPoint;
import com.veryant.debugger.protocol.ResponseClearMonitor;
import com.veryant.debugger.protocol.ResponseConnect;
import com.veryant.debugger.protocol.ResponseDisplay;
import com.veryant.debugger.protocol.ResponseGetInfo;
import com.veryant.debugger.protocol.ResponseGetThreads;
import com.veryant.debugger.protocol.ResponseGetVariables;
import com.veryant.debugger.protocol.ResponseLet;
import com.veryant.debugger.protocol.ResponseListMonitors;
import com.veryant.debugger.protocol.ResponseSetBreakPoint;
import com.veryant.debugger.protocol.ResponseSetMonitor;
import com.veryant.debugger.protocol.ServerStatus;
import com.veryant.debugger.protocol.TreeElementDisplay;
import com.veryant.debugger.protocol.VariableIdentifier;
import com.veryant.obvivex.rts.CobolProgram;
import com.veryant.obvivex.rts.DataItem;
import com.veryant.obvivex.rts.DebugListener;
import com.veryant.obvivex.rts.GoTo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Debug server for one program run. The program's thread calls the {@link DebugListener} hooks and
 * blocks inside {@link #statement} while suspended; a reader thread answers the IDE's commands.
 * Every stop is reported with a {@link ResponseListMonitors} whose id is the answer id of the
 * run-control command that was running (22 after continue, 4 after step, ...).
 */
public class DebugServer implements DebugListener {
	/** The only thread the server reports. */
	public static final String THREAD_NAME = "main";

	/** DataItem.getType() of a numeric display item. */
	private static final int TYPE_NUMERIC = 4;

	/** How long a thread-list request waits for the program to reach its first statement. */
	private static final long START_WAIT_MS = 60_000;

	private enum Mode {
		RUN, STEP, STEP_OVER, STEP_OUT_PARAGRAPH, STEP_OUT_PROGRAM, STEP_TO, START
	}

	/** One level of the position stack: a program, or a PERFORMed paragraph inside it. */
	private static final class Frame {
		final CobolProgram program;
		final boolean programFrame;
		/** Name given to enterParagraph (null for a program frame); matched by exitParagraph. */
		final String entered;
		/** Paragraph of the frame's current line (shown in the position). */
		String paragraph;
		int fileIndex;
		int line;

		Frame(CobolProgram program, boolean programFrame, String paragraph, int fileIndex, int line) {
			this.program = program;
			this.programFrame = programFrame;
			this.entered = paragraph;
			this.paragraph = paragraph;
			this.fileIndex = fileIndex;
			this.line = line;
		}
	}

	private static final class Breakpoint {
		final String className;
		final String fileName;
		final int line;
		boolean enabled;

		Breakpoint(String className, String fileName, int line, boolean enabled) {
			this.className = className;
			this.fileName = fileName;
			this.line = line;
			this.enabled = enabled;
		}
	}

	private static final class Watch {
		final VariableIdentifier vid;
		final String key;
		final String programName;
		boolean hex;
		boolean enabled;
		String value;
		boolean changed;

		Watch(VariableIdentifier vid, String programName) {
			this.vid = vid;
			this.key = keyOf(vid);
			this.programName = programName;
		}
	}

	private final ServerSocket serverSocket;
	private Socket socket;
	private DataOutputStream out;
	private volatile boolean connected;

	private final Object lock = new Object();

	// Everything below is guarded by lock.
	private final ArrayList<Frame> frames = new ArrayList<>();
	private final Map<String, CobolProgram> programs = new LinkedHashMap<>();
	private final Map<CobolProgram, String[]> baseNames = new IdentityHashMap<>();
	private final Map<DataItem, Integer> itemIds = new IdentityHashMap<>();
	/** Items a Display with the add-to-view flag named, per program (the children of scope 3). */
	private final Map<CobolProgram, List<DataItem>> addedItems = new IdentityHashMap<>();
	private final List<Breakpoint> breakpoints = new ArrayList<>();
	private final List<Watch> watches = new ArrayList<>();
	private CobolProgram mainProgram;
	private boolean started;
	private boolean finished;
	private boolean suspended;
	private boolean suspendRequested;
	private Mode mode;
	private int stopId = MessageIds.RESP_CONTINUE;
	private int stepCount;
	private int startDepth;
	private int startProgramDepth;
	private boolean startInParagraphFrame;
	private String startParagraph;
	private String targetFile;
	private int targetLine;
	/** Paragraph index a jump continues with (-1: the statements before the first paragraph), or -2. */
	private int pendingJump = -2;
	/** Line of the statement a jump goes to; the statements before it in its paragraph are skipped. */
	private int jumpLine = -1;
	private CobolProgram lastProgram;
	private int lastFile = -1;
	private int lastLine = -1;
	private boolean flowEvent = true;

	/**
	 * Binds the server to 127.0.0.1:port. Nothing is accepted yet: see {@link #accept()}.
	 *
	 * @param suspendAtStart true (vcobol.rundebug=2): the program stops at its first statement
	 */
	public DebugServer(int port, boolean suspendAtStart) throws IOException {
		ServerSocket ss = new ServerSocket();
		try {
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), port), 1);
		} catch (IOException ex) {
			ss.close();
			throw ex;
		}
		this.serverSocket = ss;
		this.mode = suspendAtStart ? Mode.START : Mode.RUN;
	}

	/** The bound port (useful when constructed with port 0). */
	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Waits for the IDE to connect, then starts answering its commands on a daemon thread. Only one
	 * connection is served; the listening socket is closed once it is accepted.
	 */
	public void accept() throws IOException {
		Socket s;
		try {
			s = serverSocket.accept();
		} finally {
			serverSocket.close();
		}
		s.setTcpNoDelay(true);
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		synchronized (lock) {
			socket = s;
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			connected = true;
		}
		Thread reader = new Thread(() -> readLoop(in), "debug-server");
		reader.setDaemon(true);
		reader.start();
	}

	/** RETURN-CODE of the first program that ran, or 0. */
	public int getReturnCode() {
		CobolProgram p;
		synchronized (lock) {
			p = mainProgram;
		}
		return p == null ? 0 : p.getReturnCode();
	}

	/**
	 * Ends the session: the IDE sees the socket close, which is how it learns that the program
	 * finished. Safe to call more than once and from a shutdown hook.
	 */
	public void close() {
		Socket s;
		synchronized (lock) {
			finished = true;
			connected = false;
			suspended = false;
			lock.notifyAll();
			s = socket;
			if (out != null) {
				try {
					out.flush();
				} catch (IOException ex) {
					// the IDE is gone already
				}
			}
		}
		try {
			serverSocket.close();
		} catch (IOException ex) {
			// ignore
		}
		if (s != null) {
			try {
				s.close();
			} catch (IOException ex) {
				// ignore
			}
		}
	}

	// ------------------------------------------------------------------ program side (hooks)

	@Override
	public void enterProgram(CobolProgram p) {
		synchronized (lock) {
			register(p);
			frames.add(new Frame(p, true, null, 0, 0));
			flowEvent = true;
		}
	}

	@Override
	public void exitProgram(CobolProgram p) {
		synchronized (lock) {
			for (int i = frames.size() - 1; i >= 0; i--) {
				Frame f = frames.get(i);
				if (f.programFrame && f.program == p) {
					while (frames.size() > i)
						frames.remove(frames.size() - 1);
					break;
				}
			}
			flowEvent = true;
		}
	}

	@Override
	public void enterParagraph(CobolProgram p, String name) {
		synchronized (lock) {
			syncFrames(p);
			int line = 0;
			String[] names = p.getParagraphNames();
			int[] lines = p.getParagraphLines();
			if (names != null && lines != null) {
				for (int i = 0; i < names.length && i < lines.length; i++) {
					if (names[i].equalsIgnoreCase(name)) {
						line = lines[i];
						break;
					}
				}
			}
			frames.add(new Frame(p, false, name, 0, line));
			flowEvent = true;
		}
	}

	@Override
	public void exitParagraph(CobolProgram p, String name) {
		synchronized (lock) {
			int match = -1;
			for (int i = frames.size() - 1; i >= 0; i--) {
				Frame f = frames.get(i);
				if (f.programFrame)
					break; // never unwind past the program
				if (f.program == p && f.entered != null && f.entered.equalsIgnoreCase(name)) {
					match = i;
					break;
				}
			}
			if (match < 0 && !frames.isEmpty()) {
				// enter/exit come in pairs: without a name match, the innermost paragraph of p ends
				Frame top = frames.get(frames.size() - 1);
				if (!top.programFrame && top.program == p)
					match = frames.size() - 1;
			}
			if (match >= 0)
				while (frames.size() > match)
					frames.remove(frames.size() - 1);
			flowEvent = true;
		}
	}

	@Override
	public boolean statement(CobolProgram p, int fileIndex, int line) {
		synchronized (lock) {
			syncFrames(p);
			Frame top = frames.get(frames.size() - 1);
			boolean newLine = flowEvent || p != lastProgram || fileIndex != lastFile || line != lastLine;
			flowEvent = false;
			lastProgram = p;
			lastFile = fileIndex;
			lastLine = line;
			top.fileIndex = fileIndex;
			top.line = line;
			if (fileIndex == 0) {
				String para = paragraphAt(p, line);
				if (para != null)
					top.paragraph = para;
			}
			if (!started) {
				started = true;
				lock.notifyAll();
			}
			if (!connected)
				return true;
			if (jumpLine >= 0) {
				if (fileIndex != 0 || line != jumpLine)
					return false;
				jumpLine = -1;
			}

			boolean stop = suspendRequested;
			boolean silent = false;
			switch (mode) {
			case START:
				stop = true;
				silent = true; // reported through the thread list of the handshake
				break;
			case STEP:
				if (newLine && --stepCount <= 0)
					stop = true;
				break;
			case STEP_OVER:
				if (newLine && frames.size() <= startDepth)
					stop = true;
				break;
			case STEP_OUT_PARAGRAPH:
				if (frames.size() < startDepth)
					stop = true;
				else if (!startInParagraphFrame && newLine && frames.size() == startDepth
						&& !Objects.equals(top.paragraph, startParagraph))
					stop = true;
				break;
			case STEP_OUT_PROGRAM:
				if (programDepth() < startProgramDepth)
					stop = true;
				break;
			case STEP_TO:
				if (newLine && line == targetLine && targetFile != null && targetFile.equals(fileName(p, fileIndex)))
					stop = true;
				break;
			default:
				break;
			}
			if (newLine && breakpointAt(p, fileIndex, line))
				stop = true;
			if (checkWatches())
				stop = true;

			if (stop) {
				suspended = true;
				suspendRequested = false;
				mode = Mode.RUN;
				if (!silent)
					sendStop(stopId, MessageIds.RC_OK);
				while (suspended && connected) {
					try {
						lock.wait();
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
			if (pendingJump >= -1) {
				int target = pendingJump;
				pendingJump = -2;
				flowEvent = true;
				throw new GoTo(target);
			}
			return true;
		}
	}

	/**
	 * Keeps the frame stack consistent with the program that is running: frames above p's topmost
	 * frame belong to programs that returned without a hook; a program never seen gets a frame.
	 */
	private void syncFrames(CobolProgram p) {
		register(p);
		for (int i = frames.size() - 1; i >= 0; i--) {
			if (frames.get(i).program == p) {
				while (frames.size() > i + 1)
					frames.remove(frames.size() - 1);
				return;
			}
		}
		frames.add(new Frame(p, true, null, 0, 0));
	}

	private void register(CobolProgram p) {
		if (mainProgram == null)
			mainProgram = p;
		String name = p.getProgramName();
		if (name != null)
			programs.put(name.toUpperCase(Locale.ROOT), p);
	}

	private int programDepth() {
		int n = 0;
		for (Frame f : frames)
			if (f.programFrame)
				n++;
		return n;
	}

	private static String paragraphAt(CobolProgram p, int line) {
		String[] names = p.getParagraphNames();
		int[] lines = p.getParagraphLines();
		if (names == null || lines == null)
			return null;
		String best = null;
		int bestLine = -1;
		for (int i = 0; i < names.length && i < lines.length; i++) {
			if (lines[i] <= line && lines[i] > bestLine) {
				best = names[i];
				bestLine = lines[i];
			}
		}
		return best;
	}

	private static String fileName(CobolProgram p, int fileIndex) {
		String[] files = p.getFileNames();
		return files != null && fileIndex >= 0 && fileIndex < files.length ? files[fileIndex] : null;
	}

	private static String baseName(String path) {
		if (path == null)
			return null;
		int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(i + 1);
	}

	/** The IDE's class name for a file: no extension, upper case, '-' as '_'. */
	private static String className(String file) {
		String s = baseName(file);
		if (s == null)
			return null;
		int dot = s.lastIndexOf('.');
		if (dot >= 0)
			s = s.substring(0, dot);
		return s.replace('-', '_').toUpperCase(Locale.ROOT);
	}

	private boolean breakpointAt(CobolProgram p, int fileIndex, int line) {
		if (breakpoints.isEmpty())
			return false;
		String[] bases = baseNames.get(p);
		if (bases == null) {
			String[] files = p.getFileNames();
			bases = new String[files == null ? 0 : files.length];
			for (int i = 0; i < bases.length; i++)
				bases[i] = baseName(files[i]);
			baseNames.put(p, bases);
		}
		String base = fileIndex >= 0 && fileIndex < bases.length ? bases[fileIndex] : null;
		for (Breakpoint b : breakpoints) {
			if (!b.enabled || b.line != line)
				continue;
			if (b.fileName != null) {
				if (b.fileName.equalsIgnoreCase(base))
					return true;
			} else if (b.className != null && b.className.equalsIgnoreCase(className(base))) {
				return true;
			}
		}
		return false;
	}

	/** Re-reads every enabled monitor; true if one of them changed. */
	private boolean checkWatches() {
		boolean any = false;
		for (Watch w : watches) {
			if (!w.enabled)
				continue;
			String v = watchValue(w);
			if (!Objects.equals(v, w.value)) {
				w.value = v;
				w.changed = true;
				any = true;
			}
		}
		return any;
	}

	private String watchValue(Watch w) {
		CobolProgram p = findProgram(w.programName);
		DataAccess.Ref r = DataAccess.resolve(p, w.vid, true);
		if (!r.ok())
			return null;
		return w.hex ? DataAccess.hex(r.bytes()) : r.text();
	}

	private static String keyOf(VariableIdentifier vid) {
		String s = vid.getFullName() != null ? vid.getFullName() : vid.getOfName();
		return s == null ? "" : s.trim().toUpperCase(Locale.ROOT);
	}

	/** A program by PROGRAM-ID or class name (either spelling); else the current program. */
	private CobolProgram findProgram(String name) {
		if (name != null) {
			String n = name.trim().toUpperCase(Locale.ROOT);
			CobolProgram p = programs.get(n);
			if (p != null)
				return p;
			for (CobolProgram q : programs.values()) {
				String id = q.getProgramName() == null ? "" : q.getProgramName().toUpperCase(Locale.ROOT);
				if (id.replace('-', '_').equals(n.replace('-', '_'))
						|| q.getClass().getName().equalsIgnoreCase(name.trim())
						|| q.getClass().getSimpleName().equalsIgnoreCase(name.trim()))
					return q;
			}
		}
		return currentProgram();
	}

	private CobolProgram currentProgram() {
		return frames.isEmpty() ? mainProgram : frames.get(frames.size() - 1).program;
	}

	// ------------------------------------------------------------------ state reports

	private ServerStatus status() {
		List<DebuggableThread> threads = new ArrayList<>();
		if (!finished && (started || mainProgram != null)) {
			CobolProgram p = currentProgram();
			threads.add(new DebuggableThread(THREAD_NAME,
					suspended ? DebuggableThread.STATE_SUSPENDED : DebuggableThread.STATE_RUNNING,
					p == null ? null : p.getProgramName()));
		}
		return new ServerStatus(threads);
	}

	private Position position(Frame f) {
		return new Position(f.program.getProgramName(), f.paragraph, f.fileIndex, f.line,
				fileName(f.program, f.fileIndex));
	}

	/** Outermost first, current last. */
	private List<Position> positionStack() {
		List<Position> list = new ArrayList<>(frames.size());
		for (Frame f : frames)
			list.add(position(f));
		return list;
	}

	private Position currentPosition() {
		if (!frames.isEmpty())
			return position(frames.get(frames.size() - 1));
		if (mainProgram != null)
			return new Position(mainProgram.getProgramName(), null, 0, lastLine < 0 ? 0 : lastLine,
					fileName(mainProgram, 0));
		return new Position(null, null, 0, 0, null);
	}

	private List<Monitor> monitors(boolean clearChanged) {
		List<Monitor> list = new ArrayList<>(watches.size());
		for (Watch w : watches) {
			list.add(new Monitor(w.vid, w.programName, w.changed, w.value, w.hex, w.enabled));
			if (clearChanged)
				w.changed = false;
		}
		return list;
	}

	private void sendStop(int id, int rc) {
		send(new ResponseListMonitors(id, rc, status(), THREAD_NAME, positionStack(), currentPosition(),
				monitors(rc == MessageIds.RC_OK)));
	}

	private void send(Response r) {
		DataOutputStream o;
		synchronized (lock) {
			o = out;
		}
		if (o == null || !connected)
			return;
		try {
			r.writeMessage(o);
		} catch (IOException ex) {
			disconnected();
		}
	}

	// ------------------------------------------------------------------ IDE side (commands)

	private void readLoop(DataInputStream in) {
		try {
			while (connected) {
				Message m = Message.readMessage(in);
				if (m instanceof Command)
					handle((Command) m);
			}
		} catch (IOException ex) {
			// end of session
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		} finally {
			disconnected();
		}
	}

	/** The IDE went away: forget breakpoints and monitors, and let the program run free. */
	private void disconnected() {
		synchronized (lock) {
			connected = false;
			breakpoints.clear();
			watches.clear();
			suspendRequested = false;
			pendingJump = -2;
			jumpLine = -1;
			mode = Mode.RUN;
			suspended = false;
			lock.notifyAll();
		}
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException ex) {
				// ignore
			}
		}
	}

	private void handle(Command c) {
		synchronized (lock) {
			if (c instanceof CommandConnect) {
				send(new ResponseConnect(MessageIds.RC_OK, status()));
			} else if (c instanceof CommandGetThreads) {
				waitForStart();
				send(new ResponseGetThreads(MessageIds.RC_OK, status()));
			} else if (c instanceof CommandGetInfo) {
				getInfo((CommandGetInfo) c);
			} else if (c instanceof CommandSetBreakPoint) {
				setBreakpoint((CommandSetBreakPoint) c);
			} else if (c instanceof CommandClearBreakPoint) {
				CommandClearBreakPoint cb = (CommandClearBreakPoint) c;
				for (Iterator<Breakpoint> it = breakpoints.iterator(); it.hasNext();) {
					Breakpoint b = it.next();
					if (b.line == cb.getLineNumber() && b.className != null
							&& b.className.equalsIgnoreCase(cb.getProgramName()))
						it.remove();
				}
				send(new ResponseClearBreakPoint(MessageIds.RC_OK, status()));
			} else if (c instanceof CommandSetMonitor) {
				setMonitor((CommandSetMonitor) c);
			} else if (c instanceof CommandClearMonitor) {
				CommandClearMonitor cm = (CommandClearMonitor) c;
				if (cm.getVariableIdentifier() == null) {
					watches.clear();
				} else {
					String key = keyOf(cm.getVariableIdentifier());
					watches.removeIf(w -> w.key.equals(key));
				}
				send(new ResponseClearMonitor(MessageIds.RC_OK, status()));
			} else if (c instanceof CommandDisplay) {
				display((CommandDisplay) c);
			} else if (c instanceof CommandGetVariables) {
				getVariables((CommandGetVariables) c);
			} else if (c instanceof CommandLet) {
				let((CommandLet) c);
			} else if (c instanceof CommandStep) {
				resume(Mode.STEP, MessageIds.RESP_STEP, Math.max(1, ((CommandStep) c).getCount()));
			} else if (c instanceof CommandStepOver) {
				resume(Mode.STEP_OVER, MessageIds.RESP_STEP_OVER, 0);
			} else if (c instanceof CommandStepOutParagraph) {
				resume(Mode.STEP_OUT_PARAGRAPH, MessageIds.RESP_STEP_OUT_PARAGRAPH, 0);
			} else if (c instanceof CommandStepOutProgram) {
				resume(Mode.STEP_OUT_PROGRAM, MessageIds.RESP_STEP_OUT_PROGRAM, 0);
			} else if (c instanceof CommandContinue) {
				resume(Mode.RUN, MessageIds.RESP_CONTINUE, 0);
			} else if (c instanceof CommandStepTo) {
				CommandStepTo st = (CommandStepTo) c;
				CobolProgram p = findProgram(st.getProgramName());
				targetFile = p == null ? null : fileName(p, st.getFileIndex());
				targetLine = st.getLineNumber();
				resume(Mode.STEP_TO, MessageIds.RESP_STEP_TO, 0);
			} else if (c instanceof CommandJump) {
				jump((CommandJump) c);
			} else if (c instanceof CommandSuspend) {
				if (suspended)
					sendStop(stopId, MessageIds.RC_OK); // already stopped: report it again
				else
					suspendRequested = true;
			}
		}
	}

	private void waitForStart() {
		long end = System.currentTimeMillis() + START_WAIT_MS;
		while (mode == Mode.START && !suspended && !finished && connected) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				break;
			try {
				lock.wait(left);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	/** Starts a run-control command; the next stop is reported with answerId. */
	private void resume(Mode m, int answerId, int count) {
		mode = m;
		stopId = answerId;
		stepCount = count;
		startDepth = frames.size();
		startProgramDepth = programDepth();
		Frame top = frames.isEmpty() ? null : frames.get(frames.size() - 1);
		startInParagraphFrame = top != null && !top.programFrame;
		startParagraph = top == null ? null : top.paragraph;
		if (suspended) {
			suspended = false;
			lock.notifyAll();
		}
	}

	private void jump(CommandJump c) {
		CobolProgram p = currentProgram();
		if (!suspended || p == null) {
			sendStop(MessageIds.RESP_JUMP, MessageIds.RC_JUMP_NOT_ALLOWED);
			return;
		}
		if (!(p instanceof Debuggable)) {
			sendStop(MessageIds.RESP_JUMP, MessageIds.RC_JUMP_NOT_DEBUGGABLE);
			return;
		}
		int[] lines = p.getParagraphLines();
		int[] statements = p.getStatementLines();
		String target = fileName(p, c.getFileIndex());
		int line = c.getLineNumber();
		int index = -2;
		if (lines != null && target != null && target.equals(fileName(p, 0))) {
			for (int i = 0; i < lines.length; i++) {
				if (lines[i] == line) {
					index = i;
					break;
				}
			}
			for (int i = 0; index == -2 && statements != null && i < statements.length; i++) {
				if (statements[i] == -line) {
					sendStop(MessageIds.RESP_JUMP, MessageIds.RC_JUMP_INTO_BLOCK); // stays where it is
					return;
				}
				if (statements[i] == line) { // its paragraph (-1: before the first), up to the line
					int[] files = p.getParagraphFileIndexes();
					index = -1;
					for (int k = 0; k < lines.length; k++)
						if (files[k] == 0 && lines[k] < line && (index < 0 || lines[k] > lines[index]))
							index = k;
					jumpLine = line;
				}
			}
		}
		if (index == -2) {
			sendStop(MessageIds.RESP_JUMP, MessageIds.RC_JUMP_INVALID_LINE);
			return;
		}
		pendingJump = index;
		resume(Mode.STEP, MessageIds.RESP_JUMP, 1);
		flowEvent = true;
	}

	private void getInfo(CommandGetInfo c) {
		CobolProgram p = findProgram(c.getProgramName());
		List<String> files = new ArrayList<>();
		List<String> paragraphs = new ArrayList<>();
		if (p != null) {
			if (p.getFileNames() != null)
				Collections.addAll(files, p.getFileNames());
			if (p.getParagraphNames() != null)
				Collections.addAll(paragraphs, p.getParagraphNames());
		}
		send(new ResponseGetInfo(p == null ? MessageIds.RC_UNAVAILABLE : MessageIds.RC_OK, status(),
				p == null ? null : p.getProgramName(), positionStack(), currentPosition(), files, paragraphs));
	}

	private void setBreakpoint(CommandSetBreakPoint c) {
		Breakpoint found = null;
		for (Breakpoint b : breakpoints) {
			if (b.line == c.getLineNumber() && Objects.equals(lower(b.fileName), lower(c.getFileName()))
					&& Objects.equals(lower(b.className), lower(c.getProgramName()))) {
				found = b;
				break;
			}
		}
		if (found == null)
			breakpoints.add(new Breakpoint(c.getProgramName(), c.getFileName(), c.getLineNumber(), c.isEnabled()));
		else
			found.enabled = c.isEnabled();
		send(ResponseSetBreakPoint.echo(c, MessageIds.RC_OK, status()));
	}

	private static String lower(String s) {
		return s == null ? null : s.toLowerCase(Locale.ROOT);
	}

	private void setMonitor(CommandSetMonitor c) {
		int rc = MessageIds.RC_OK;
		VariableIdentifier vid = c.getVariableIdentifier();
		if (vid == null) {
			rc = MessageIds.RC_UNKNOWN;
		} else {
			String key = keyOf(vid);
			Watch w = null;
			for (Watch x : watches)
				if (x.key.equals(key)) {
					w = x;
					break;
				}
			CobolProgram p = findProgram(c.getProgramName());
			if (w == null) {
				w = new Watch(vid, p == null ? c.getProgramName() : p.getProgramName());
				watches.add(w);
			}
			w.hex = c.isHex();
			w.enabled = c.isEnabled();
			DataAccess.Ref r = DataAccess.resolve(p, vid, false);
			rc = r.rc;
			w.value = watchValue(w);
			w.changed = false;
		}
		send(new ResponseSetMonitor(rc, status(), THREAD_NAME, positionStack(), currentPosition(), monitors(false)));
	}

	private void display(CommandDisplay c) {
		CobolProgram p = findProgram(c.getProgramName());
		DataAccess.Ref r = DataAccess.resolve(p, c.getVariableIdentifier(), false);
		if (!r.ok()) {
			send(new ResponseDisplay(r.rc, status(), c.getVariableIdentifier(), ResponseDisplay.TYPE_VARIABLE, null,
					c.isHex(), null, null));
			return;
		}
		if (c.isAddToView()) {
			List<DataItem> added = addedItems.computeIfAbsent(p, k -> new ArrayList<>());
			if (!added.contains(r.item))
				added.add(r.item);
		}
		byte[] bytes = r.bytes();
		String text = c.isHex() ? DataAccess.hex(bytes) : r.text();
		send(new ResponseDisplay(MessageIds.RC_OK, status(), c.getVariableIdentifier(), ResponseDisplay.TYPE_VARIABLE,
				null, c.isHex(), bytes, text));
	}

	private void getVariables(CommandGetVariables c) {
		CobolProgram p = findProgram(c.getProgramName());
		List<TreeElementDisplay> nodes = new ArrayList<>();
		int rc = MessageIds.RC_OK;
		if (p == null) {
			rc = MessageIds.RC_UNAVAILABLE;
		} else if (c.getVariableIdentifier() == null) {
			// The top level holds scope nodes, whose children the IDE asks for again after each stop
			// and Refresh: type 10 (scope 1) the program's 01/77 items, type 12 (scope 3) the items
			// added to the view.
			if (c.getScope() == CommandGetVariables.SCOPE_TOP_LEVEL) {
				nodes.add(new TreeElementDisplay(0, 0, "DATA", "10"));
				nodes.add(new TreeElementDisplay(0, 0, "ADDED", "12"));
			} else if (c.getScope() == 1 && p.getDataItems() != null) {
				for (DataItem d : p.getDataItems())
					nodes.add(node(d, c));
			} else if (c.getScope() == 3) {
				for (DataItem d : addedItems.getOrDefault(p, Collections.emptyList()))
					nodes.add(node(d, c));
			}
		} else {
			DataAccess.Ref r = DataAccess.resolve(p, c.getVariableIdentifier(), true);
			if (!r.ok()) {
				rc = r.rc;
			} else {
				for (DataItem d : r.item.getChildren())
					nodes.add(node(d, c));
			}
		}
		send(new ResponseGetVariables(rc, status(), THREAD_NAME, currentPosition(), nodes));
	}

	private TreeElementDisplay node(DataItem d, CommandGetVariables c) {
		DataItem parent = d.getParent();
		return new TreeElementDisplay(idOf(d), parent == null ? 0 : idOf(parent), d.getName(),
				DataAccess.treeValue(d, c.getHexDumpStartOffset(), c.getMaxHexDumpLength(), c.getMaxTextLength()));
	}

	private int idOf(DataItem d) {
		return itemIds.computeIfAbsent(d, k -> itemIds.size() + 1);
	}

	private void let(CommandLet c) {
		CobolProgram p = findProgram(c.getProgramName());
		DataAccess.Ref r = DataAccess.resolve(p, c.getVariableIdentifier(), false);
		int rc = r.rc;
		if (r.ok())
			rc = assign(r, c) ? MessageIds.RC_OK : MessageIds.RC_VALUE_REJECTED;
		send(new ResponseLet(rc, status()));
	}

	/** MOVE of the new value into the item, or into the reference-modified part of an alphanumeric item. */
	private static boolean assign(DataAccess.Ref r, CommandLet c) {
		String value;
		if (c.isHex()) {
			byte[] b = c.getBytes() != null ? c.getBytes() : DataAccess.fromHex(c.getValue());
			if (b == null)
				return false;
			value = new String(b, StandardCharsets.ISO_8859_1);
		} else {
			value = c.getValue();
		}
		if (value == null)
			return false;
		if (r.whole())
			return r.item.setValue(value);
		// Reference modification: the slice is treated as alphanumeric and padded with spaces; a
		// numeric item's storage is not patched byte-wise.
		if (r.item.getType() == TYPE_NUMERIC || value.length() > r.length)
			return false;
		StringBuilder slice = new StringBuilder(value);
		while (slice.length() < r.length)
			slice.append(' ');
		String all = new String(r.item.getBytes(), StandardCharsets.ISO_8859_1);
		return r.item.setValue(all.substring(0, r.start) + slice + all.substring(r.start + r.length));
	}
}
