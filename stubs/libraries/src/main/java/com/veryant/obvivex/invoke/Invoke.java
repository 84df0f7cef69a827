// Stand-in for the outside COBOL runtime's launcher (com.veryant.obvivex.invoke): the main class of every
// run and debug launch; starts the debug server when the debug properties are set.
package com.veryant.obvivex.invoke;

import com.veryant.obvivex.debug.DebugServer;
import com.veryant.obvivex.rts.CobolProgram;
import com.veryant.obvivex.rts.Debug;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * {@code java [-Dvcobol.rundebug=2 -Dvcobol.debug.port=N] com.veryant.obvivex.invoke.Invoke Program args...}
 * <p>
 * Without the debug properties the program's static main is simply called. With them, a debug
 * server listens on 127.0.0.1:N and the program starts only once the IDE has connected (a launch
 * from the IDE or a remote attach alike); with vcobol.rundebug=2 it stays suspended at its first
 * statement until a run-control command arrives. The JVM exits with the program's RETURN-CODE.
 */
public final class Invoke {
	private Invoke() {
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("usage: java [-Dvcobol.rundebug=2 -Dvcobol.debug.port=N] "
					+ Invoke.class.getName() + " <program class> [args...]");
			System.exit(2);
		}
		String className = args[0];
		String[] programArgs = Arrays.copyOfRange(args, 1, args.length);

		Method main;
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl == null)
				cl = Invoke.class.getClassLoader();
			Class<?> c = Class.forName(className, false, cl);
			main = c.getMethod("main", String[].class);
			if (!Modifier.isStatic(main.getModifiers()))
				throw new NoSuchMethodException(className + ".main is not static");
		} catch (ClassNotFoundException ex) {
			System.err.println("Program class not found: " + className);
			System.exit(1);
			return;
		} catch (NoSuchMethodException | LinkageError ex) {
			System.err.println("Cannot run " + className + ": " + ex);
			System.exit(1);
			return;
		}

		DebugServer server = null;
		String runDebug = System.getProperty("vcobol.rundebug");
		String port = System.getProperty("vcobol.debug.port");
		if (runDebug != null && port != null) {
			try {
				server = new DebugServer(Integer.parseInt(port.trim()), "2".equals(runDebug.trim()));
				System.err.println("Waiting for the debugger on 127.0.0.1:" + server.getPort());
				server.accept();
			} catch (NumberFormatException | IOException ex) {
				System.err.println("Cannot start the debug server on port " + port + ": " + ex);
				System.exit(1);
				return;
			}
			final DebugServer s = server;
			Runtime.getRuntime().addShutdownHook(new Thread(s::close, "debug-server-close"));
			Debug.listener = server;
		} else if (runDebug != null) {
			System.err.println("vcobol.rundebug is set without vcobol.debug.port: running without the debugger");
		}

		CobolProgram.setCommandLine(programArgs);
		int rc = 0;
		try {
			main.invoke(null, (Object) programArgs);
			if (server != null)
				rc = server.getReturnCode();
		} catch (InvocationTargetException ex) {
			Throwable t = ex.getCause() != null ? ex.getCause() : ex;
			t.printStackTrace();
			rc = 1;
		} catch (IllegalAccessException ex) {
			System.err.println("Cannot run " + className + ": " + ex);
			rc = 1;
		} finally {
			Debug.listener = null;
			if (server != null)
				server.close();
		}
		System.out.flush();
		System.exit(rc);
	}
}
