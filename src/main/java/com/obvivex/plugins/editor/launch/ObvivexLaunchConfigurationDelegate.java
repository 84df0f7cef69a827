/*
 * Starts programs for the obviVex launch configuration type, either as a local Java process or by
 * attaching a debug target to a remote host. launch picks the path from the mode. doExecute reads
 * the configuration, builds a classpath string and a matching URL list, checks through a throwaway
 * class loader that the program class loads, and then runs the Invoke main class with the program
 * name through DebugPlugin.exec. Debug runs pick a free local port, pass it to the child as a
 * system property and connect an ObvivexDebugTarget to that port. Failures and early exits in
 * doExecute end in terminateLaunch, which also removes the launch from the launch manager.
 */
package com.obvivex.plugins.editor.launch;

import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.veryant.commons.editor.util.SwtWorker;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;

public class ObvivexLaunchConfigurationDelegate implements
		ILaunchConfigurationDelegate {

	public static final String ID = "ObvivexConfigurationType";
	/**
	 * Keys of the launch configuration attributes read by this delegate.
	 */
	public static final String PROJECTNAME_ATTR = "projectname";
	public static final String PROGNAME_ATTR = "progname";
	public static final String OBVIVEX_JAR_ATTR = "vjar";
	public static final String CLASSPATH_ATTR = "classpath";
	public static final String ENV_VAR_ATTR = "envvar";
	public static final String APPEND_ENV_ATTR = "appendenv";
	public static final String SYSTEM_PROP_ATTR = "systemprops";
	public static final String ARGUMENTS_ATTR = "arguments";
	public static final String WORKDIR_ATTR = "workdir";
	public static final String OUTDIR_ATTR = "outdir";
	public static final String REMOTE_HOST_ATTR = "remotehost";
	public static final String REMOTE_PORT_ATTR = "remoteport";
 
	/**
	 * Run mode goes straight to a local run. Debug mode first deals with any running session, then
	 * attaches remotely when a remote host is set, or else runs locally with debugging. Any other
	 * mode string does nothing.
	 */
	public void launch(ILaunchConfiguration conf, String mode, ILaunch launch,
			IProgressMonitor monitor) throws CoreException {

		int timeout = 0;

		if (mode.equalsIgnoreCase(ILaunchManager.RUN_MODE)) {
			doExecute(conf, launch, false);
		} else if (mode.equalsIgnoreCase(ILaunchManager.DEBUG_MODE)) {

			// a debug session is already running: ask the user whether to
			// terminate it before starting a new one
			if (ObvivexDebugTarget.getDefault() != null) {
				final int ret[] = new int[1]; // workaround for final variable
				new SwtWorker(true) {
					public void launch() {
						MessageBox mb = new MessageBox(
								PlatformUI.getWorkbench()
										.getActiveWorkbenchWindow().getShell(),
								SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
						mb.setText("obviVex");
						mb.setMessage(VresourceBundle
								.getString("debug_already_start_msg"));
						ret[0] = mb.open();
					}
				}.start();

				// Anything but OK abandons this new launch and leaves the running session alone.
				if (ret[0] != SWT.OK) {
					terminateLaunch(launch);
					return;
				}

				ObvivexDebugTarget.getDefault().terminate();
				timeout = 500; // give the previous target time to shut down
			}

			if (timeout > 0) {
				try {
					Thread.sleep(timeout);
				} catch (InterruptedException ignore) {
				}
			}

			// A null default means the remote path is taken only when the host attribute is
			// present, even though remoteDebug then supplies its own defaults.
			if (conf.getAttribute(REMOTE_HOST_ATTR, (String) null) != null)
				remoteDebug(conf, launch);
			else
				doExecute(conf, launch, true);
		}

	}

	/**
	 * Attaches to an already running program, with host defaulting to localhost and port to 9999;
	 * the target gets no project and no process. Failures are only logged, so the launch stays
	 * registered.
	 */
	private void remoteDebug(ILaunchConfiguration conf, ILaunch l) {
		try {
			String host = conf.getAttribute(REMOTE_HOST_ATTR, "localhost");
			int port = conf.getAttribute(REMOTE_PORT_ATTR, 9999);

			ObvivexDebugTarget dtarget = new ObvivexDebugTarget(conf.getName(),
					null, null, host, port, l);
			l.addDebugTarget(dtarget);
		} catch (Exception ex) {
			PluginUtilities.log(ex);
		}

	}

	/**
	 * A missing project name, an absent or closed project, or a missing program name each end the
	 * launch without any message.
	 */
	public static void doExecute(ILaunchConfiguration conf, ILaunch l,
			boolean debug) {
		String progName = null;

		try {

			String projectName = conf
					.getAttribute(PROJECTNAME_ATTR, (String) null);
			if (projectName == null) {
				terminateLaunch(l);
				return;
			}

			IProject project = ResourcesPlugin.getWorkspace().getRoot()
					.getProject(projectName);
			if (project == null || !(project.exists())
					|| !(project.isOpen())) {
				terminateLaunch(l);
				return;
			}

			progName = conf.getAttribute(PROGNAME_ATTR, (String) null);
			if (progName == null) {
				terminateLaunch(l);
				return;
			}

			// check out dir
			String path = PluginUtilities.getPersistentProperty(project,
					PluginUtilities.getCurrentSettingMode(project),
					"-od=");

			IContainer rootOutDir = null;

			// The sentinel string, an empty path or "/" all make the project root the output
			// directory; anything else is a folder path inside the project.
			if (path == null || path.equals("___obvivex.option.false")
					|| path.length() == 0 || path.equals("/"))
				rootOutDir = project;
			else
				rootOutDir = (IFolder) project.getFolder(path);

			// classpath by launch config
			String isjar = conf.getAttribute(OBVIVEX_JAR_ATTR, (String) null);
			// A blank or unset jar attribute falls back to the plugin's library path.
			if (isjar == null || isjar.length() == 0)
				isjar = PluginUtilities.getObvivexLibraryPath();

			String cpAttr = conf.getAttribute(CLASSPATH_ATTR, (String) null);
			// The classpath order is ".", then every output folder, the resources folder, the
			// configured classpath and the library jars, e.g. ".:/p/bin:/p/bin/sub:/p/res:lib.jar"
			// on Linux.
			StringBuffer classpath = new StringBuffer(".");
			Vector v = getOutDirs(rootOutDir);
			// Either value may be null when the setting is neither an existing absolute path nor a
			// project folder. A null work dir makes the child start in the IDE's current
			// directory.
			String wrkdir = getAbsolutePath(conf.getAttribute(WORKDIR_ATTR, ""),
					project);
			String od = getAbsolutePath(conf.getAttribute(OUTDIR_ATTR,
					rootOutDir.getLocation().toOSString()), project);

			IContainer[] outDirs = new IContainer[v.size()];
			v.toArray(outDirs);

			appendOutDirs(outDirs, classpath);

			// read getResourcesFolder for the current project
			IFolder resFolder = PluginUtilities.getResourcesFolder(project);
			if (resFolder != null && resFolder.getLocation() != null) {
				classpath.append(File.pathSeparator).append(
						resFolder.getLocation().toString());
			}

			if (cpAttr != null) {
				classpath.append(File.pathSeparator).append(cpAttr);
			}

			if (isjar != null && isjar.length() > 0) {
				classpath.append(File.pathSeparator).append(isjar);
			}

			// This URL list differs from the classpath string: it has no "." and no resources
			// folder, but it adds od. It is used only to check the class.
			URL[] urls = convertToURLs(outDirs, isjar, cpAttr, od);

			ClassLoader loader = new URLClassLoader(urls);
			// initialize=false loads the class without running its static initializers inside the
			// IDE's JVM.
			Class c = Class.forName(progName, false, loader);

			if (debug && !isObvivexDebugger(c)) {
				handleError(
						l,
						progName,
						VresourceBundle.getString("debug_info_not_found_msg"),
						null);
				return;
			}

			// Both strings are split on whitespace, so a single property or argument cannot
			// contain spaces.
			StringTokenizer props = new StringTokenizer(conf.getAttribute(
					SYSTEM_PROP_ATTR, ""));
			StringTokenizer args = new StringTokenizer(conf.getAttribute(
					ARGUMENTS_ATTR, ""));

			ArrayList runArgs = new ArrayList();
			// Uses the JVM that runs the IDE when java.home is set, and otherwise relies on java
			// being found on the PATH.
			String javaHome = System.getProperty("java.home", null);
			if (javaHome != null) {
				runArgs.add(javaHome + "/bin/" + "java");
			} else {
				runArgs.add("java");
			}

			runArgs.add("-cp");
			runArgs.add(classpath.toString());
			runArgs.add("-Dvcobol.runtime.native.ignore_errors=true");
			int debugPort = 0;
			if (debug) {
				// The port is found by briefly binding and releasing a socket; the child must then
				// bind it itself.
				debugPort = getFreePort(null);
				runArgs.add("-Dvcobol.rundebug=2");
				runArgs.add("-Dvcobol.debug.port="
						+ Integer.toString(debugPort));

			}
			// System properties go before the main class so the JVM takes them as its own options
			// and not as program arguments.
			while (props.hasMoreTokens()) {
				runArgs.add(props.nextToken());
			}

			runArgs.add("com.veryant.obvivex.invoke.Invoke");
			runArgs.add(progName);

			while (args.hasMoreTokens()) {
				runArgs.add(args.nextToken());
			}

			Process p = null;
			// The child gets the environment built by getEnv, including the native library path
			// entry.
			String[] env = getEnv(conf);
			String[] cmdArgs = new String[runArgs.size()];
			runArgs.toArray(cmdArgs);
			File wrkDirPath = (wrkdir != null) ? new File(wrkdir) : null;

			if (env != null) {
				p = DebugPlugin.exec(cmdArgs, wrkDirPath, env);
			} else {
				p = DebugPlugin.exec(cmdArgs, wrkDirPath);
			}

			IProcess process = DebugPlugin.newProcess(l, p, progName);

			// In debug the process is handed to the debug target instead of being added directly,
			// and the target connects to localhost on debugPort.
			if (debug) {
				ObvivexDebugTarget dtarget = new ObvivexDebugTarget(progName,
						project, process, "localhost", debugPort, l);
				l.addDebugTarget(dtarget);
			} else {
				l.addProcess(process);
			}

		} catch (CoreException ex) {
			handleError(l, progName, ex.getMessage(), ex);
		} catch (IOException ex) {
			handleError(l, progName, ex.getMessage(), ex);
		} catch (ClassNotFoundException ex) {
			handleError(l, progName, "Class '" + progName + "' "
					+ VresourceBundle.getString("check_comp_opt_msg"), ex);
		}
	}

	/**
	 * SWT widgets must be created on the display thread, so the dialog and the cleanup run later
	 * via asyncExec. The launch is therefore terminated after doExecute has returned.
	 */
	private static void handleError(final ILaunch l, final String text,
			final String msg, final Throwable t) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				handleError0(l, text, msg, t);
			}
		});
	}

	private static void handleError0(ILaunch l, String text, String msg,
			Throwable t) {

		// The dialog appears only when both title and message are known; logging and termination
		// happen either way.
		if (text != null && msg != null) {
			MessageBox mbox = new MessageBox(PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getShell(), SWT.ICON_ERROR
					| SWT.OK);
			mbox.setText(text);
			mbox.setMessage(msg);
			mbox.open();
		}

		if (t != null) {
			if (msg != null) {
				PluginUtilities.log(msg, t);
			} else {
				PluginUtilities.log(t);
			}
		}

		terminateLaunch(l);
	}

	/**
	 * Builds the child's environment as NAME=value strings. When append is set, or the configured
	 * list is empty, the IDE's own variables come first, followed by the configured entries;
	 * otherwise only the configured entries are used. The final slot always holds PATH on Windows
	 * or LD_LIBRARY_PATH elsewhere, pointing at the platform's native folder with the inherited
	 * value after it. Example: 30 inherited variables and 2 configured ones give 33 slots, and the
	 * last is the native path entry.
	 */
	private static String[] getEnv(ILaunchConfiguration conf)
			throws CoreException {
		List list = conf.getAttribute(ENV_VAR_ATTR, (List) null);
		String vcobolpath = null;

		if (Platform.getOS().equals(Platform.OS_WIN32)) {
			if (Platform.getOSArch().equals(Platform.ARCH_X86)) {

				vcobolpath = "path="
						+ PluginUtilities.getObvivexNativePath()
						+ "/win_x86_32" + inheritedValue("PATH");
			} else {

				vcobolpath = "path="
						+ PluginUtilities.getObvivexNativePath()
						+ "/win_x86_64" + inheritedValue("PATH");
			}

		} else {
			if (Platform.getOSArch().equals(Platform.ARCH_X86)) {
				vcobolpath = "LD_LIBRARY_PATH="
						+ PluginUtilities.getObvivexNativePath()
						+ "/linux_x86_32" + inheritedValue("LD_LIBRARY_PATH");
			} else {
				vcobolpath = "LD_LIBRARY_PATH="
						+ PluginUtilities.getObvivexNativePath()
						+ "/linux_x86_64" + inheritedValue("LD_LIBRARY_PATH");
			}
		}

		// by default we would like to append the environment to the existing
		// env
		boolean append = conf.getAttribute(APPEND_ENV_ATTR, true);

		if (list == null)
			list = new ArrayList();

		if (list.isEmpty())
			append = true;

		String[] env;
		int i = 0;

		if (append) {
			Map nativeEnv = System.getenv();
			// The extra slot is reserved for the native path entry.
			env = new String[nativeEnv.values().size()
					+ list.size() + 1];

			Iterator it = nativeEnv.keySet().iterator();
			while (it.hasNext()) {
				Object k = it.next();
				env[i++] = k + "=" + nativeEnv.get(k);
			}
		} else {
			env = new String[list.size() + 1];
		}

		for (ListIterator li = list.listIterator(); li.hasNext(); i++) {
			env[i] = li.next().toString();
		}

		// this is the last one: no matter if nativeenv exists
		env[env.length - 1] = vcobolpath;
		return env;
	}

	/**
	 * Returns the separator plus the inherited value so it can follow the native folder, e.g.
	 * ":/usr/lib" on Linux, or "" when the variable is unset.
	 */
	private static String inheritedValue(String name) {
		String value = System.getenv(name);
		return (value == null) ? "" : File.pathSeparator + value;
	}

	/**
	 * Removal from the launch manager happens even when terminate throws.
	 */
	private static void terminateLaunch(ILaunch l) {
		try {
			l.terminate();
		} catch (DebugException ex) {
			PluginUtilities.log(ex);
		}

		DebugPlugin.getDefault().getLaunchManager().removeLaunch(l);
	}

	/**
	 * An absolute path is returned only if it exists. A relative path has backslashes turned into
	 * slashes and is resolved inside the project, and it is accepted only when it names a folder.
	 * Every other case yields null.
	 */
	private static String getAbsolutePath(String relativePath, IProject project) {
		File relPath = new File(relativePath);

		if (relPath.isAbsolute()) {

			if ((new File(relativePath)).exists()) {
				return relativePath;
			}

			return null;
		}

		relativePath = relativePath.replace('\\', '/');
		IResource res = PluginUtilities.findMember(project, new Path(
				relativePath));

		if (res instanceof IFolder)
			return res.getLocation().toFile().getAbsolutePath();
		else
			return null;

	}

	/**
	 * Each entry is prefixed with the separator, so the buffer must already hold a first entry,
	 * here ".".
	 */
	private static void appendOutDirs(IContainer[] folders, StringBuffer buf)
			throws CoreException {
		for (int i = 0; i < folders.length; i++) {
			buf.append(File.pathSeparator);
			buf.append(folders[i].getLocation().toOSString());
		}
	}

	/**
	 * Counts the slots first, then fills them in order: folders, jar tokens, classpath tokens and
	 * finally od. Example: 3 folders, isjar "a.jar:b.jar", no cp and a non-null od give 6 URLs.
	 */
	private static URL[] convertToURLs(IContainer[] folders, String isjar,
			String cp, String od) throws IOException {

		int len = folders.length;
		StringTokenizer jarStn = null;
		StringTokenizer st = null;
		if (isjar != null) {
			jarStn = new StringTokenizer(isjar, File.pathSeparator);
			len += jarStn.countTokens();
		}

		if (od != null) {
			len++;
		}

		if (cp != null) {
			st = new StringTokenizer(cp, File.pathSeparator);
			len += st.countTokens();
		}

		URL[] result = new URL[len];

		int i;
		for (i = 0; i < folders.length; i++) {
			String p = folders[i].getLocation().toOSString();
			result[i] = (new File(p)).toURI().toURL();
		}

		if (jarStn != null) {

			while (jarStn.hasMoreTokens()) {
				result[i++] = (new File(jarStn.nextToken())).toURI().toURL();
			}
		}

		// st is non-null exactly when cp is, as set above.
		if (cp != null)
			while (st.hasMoreTokens()) {
				result[i++] = (new File(st.nextToken())).toURI().toURL();
			}

		if (od != null)
			result[i++] = (new File(od)).toURI().toURL();

		return result;
	}

	/**
	 * Collects the folder itself and all nested folders depth-first, each parent before its
	 * children, e.g. bin, bin/a, bin/a/x, bin/b. Files are skipped.
	 */
	private static Vector getOutDirs(IContainer folder) throws CoreException,
			IOException {

		Vector result = new Vector();
		result.add(folder);
		IResource[] members = folder.members();
		for (int i = 0; i < members.length; i++) {
			if (members[i].getType() == IResource.FOLDER)
				result.addAll(getOutDirs((IFolder) members[i]));
		}
		return result;
	}

	/**
	 * Looks only at the interfaces declared directly by c, not at those inherited from
	 * superclasses or superinterfaces.
	 */
	private static boolean isObvivexDebugger(Class c) {
		Class[] interfaces = c.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			if (interfaces[i].getName().equals(
					"com.veryant.obvivex.debug.Debuggable")) {
				return true;
			}
		}

		return false;
	}

	/* Returns a free local port that is not among usedPorts */
	private static int getFreePort(int[] usedPorts) {
		// Port 0 lets the OS choose a port. The socket is closed in finally before the port is
		// returned, and the loop retries after an I/O error or when the port is in usedPorts.
		while (true) {
			ServerSocket ss = null;

			try {
				ss = new ServerSocket(0);
				final int port = ss.getLocalPort();

				if (usedPorts == null)
					return port;

				boolean ok = true;
				for (int i = 0; i < usedPorts.length && ok; i++)
					ok &= (usedPorts[i] != port);

				if (!ok)
					continue;
				else
					return port;
			} catch (IOException ioex) {
			} finally {
				if (ss != null) {
					try {
						ss.close();
					} catch (IOException ignore) {
					}
				}
			}
		}
	}

}
