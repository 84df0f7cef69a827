// Stand-in for the outside editor toolkit (com.veryant.commons.editor): runs a piece of work on the SWT UI thread.
package com.veryant.commons.editor.util;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Runs {@link #launch()} on the UI thread. With {@code sync} the caller waits for it
 * ({@code Display.syncExec}); otherwise it is queued ({@code Display.asyncExec}). On the UI
 * thread itself it runs at once. Without a live display nothing runs.
 */
public abstract class SwtWorker {

	private final boolean sync;

	public SwtWorker(boolean sync) {
		this.sync = sync;
	}

	/** The work to do on the UI thread. */
	public abstract void launch();

	public void start() {
		Display current = Display.getCurrent();
		if (current != null) {
			launch();
			return;
		}
		Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay()
				: Display.getDefault();
		if (display == null || display.isDisposed()) {
			return;
		}
		if (sync) {
			display.syncExec(this::launch);
		} else {
			display.asyncExec(this::launch);
		}
	}
}
