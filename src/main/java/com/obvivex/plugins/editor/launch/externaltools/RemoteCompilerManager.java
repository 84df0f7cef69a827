package com.obvivex.plugins.editor.launch.externaltools;

import com.obvivex.plugins.editor.util.PluginUtilities;

import org.eclipse.swt.SWT;

/**
 * Keeps the remote-compiler server process started from this IDE, if any, so it can be stopped.
 */
public class RemoteCompilerManager
{
	/**
	 * This is the only reference to the process; once it is cleared, the process cannot be stopped
	 * from here.
	 */
	private static Process remoteCompiler;

	private RemoteCompilerManager()
	{
	}

	/**
	 * Stops the held server process; does nothing when none is held. With showMessage false
	 * (as at shutdown) no UI is used.
	 */
	public static synchronized void stopRemoteCompiler(boolean showMessage)
	{
		if (remoteCompiler == null)
		{
			return;
		}
		remoteCompiler.destroy();
		// Cleared so that a second call does nothing; synchronized so that two callers cannot both
		// destroy and clear it.
		remoteCompiler = null;
		if (showMessage)
		{
			PluginUtilities.logMessage("Remote compiler stopped.", SWT.ICON_INFORMATION);
		}
	}
}
