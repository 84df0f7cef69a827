package com.obvivex.plugins.editor.debug;

import java.io.IOException;

import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.console.IConsole;
import org.eclipse.debug.ui.console.IConsoleLineTracker;
import org.eclipse.jface.text.IRegion;

/**
 * Links a console to its ObvivexProcess so the process can write text to it.
 */
public class ObvivexConsoleLineTracker implements IConsoleLineTracker {
	
	private IConsole console;
	
	public ObvivexConsoleLineTracker() {
	}

	public void dispose(){
		// Assumes the console's process is a ObvivexProcess; any other process fails the cast.
		ObvivexProcess process = (ObvivexProcess)console.getProcess();
		
		process.setConsoleLineTracker(null);
	}

	public void init(IConsole console){
		this.console = console;
		
		// Registers this tracker with the process so it can write program output.
		ObvivexProcess process = (ObvivexProcess)console.getProcess();
		
		process.setConsoleLineTracker(this);
	}

	public void lineAppended(IRegion line){		
	}

	/**
	 * Writes to standard output; write errors are ignored.
	 */
	public void writeOnOutputStream(String text) {
		try {
			console.getStream(IDebugUIConstants.ID_STANDARD_OUTPUT_STREAM).write(text);
		} catch(IOException e) {
		}
	}
	
	public IConsole getConsole() {
		return console;
	}
}
