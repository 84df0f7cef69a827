package com.obvivex.plugins.editor.debug;

import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.RuntimeProcess;

/**
 * Runtime process that always reports the Obvivex process type and carries the console line tracker
 * for this run.
 */
public class ObvivexProcess extends RuntimeProcess {
	public static final String OBVIVEX_PROCESS_TYPE = "com.obvivex.processType";
	private ObvivexConsoleLineTracker consoleLineTracker;

	public ObvivexProcess(ILaunch launch, Process process, String name, Map attributes) {
		super(launch, process, name, attributes);
	}

	@Override
	public String getAttribute(String key) {
		// Overrides any stored process-type attribute, so every process of this class reports
		// OBVIVEX_PROCESS_TYPE.
		if (key.equals(IProcess.ATTR_PROCESS_TYPE)) return OBVIVEX_PROCESS_TYPE;
		return super.getAttribute(key);
	}

	public ObvivexConsoleLineTracker getConsoleLineTracker() {
		return consoleLineTracker;
	}

	public void setConsoleLineTracker(ObvivexConsoleLineTracker consoleLineTracker) {
		this.consoleLineTracker = consoleLineTracker;

	}

}
