/*
 * Source lookup director with one participant, which names a stack frame's source by its
 * getFilename.
 */
package com.obvivex.plugins.editor.debug;

import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;

public class ObvivexSourceLookupDirector extends AbstractSourceLookupDirector {
	public static final String ID = "ObvivexSourceLookupDirector";

	public ObvivexSourceLookupDirector() {
		super();
	}

	@Override
	public void initializeParticipants() {
		addParticipants(new ISourceLookupParticipant[]{new ObvivexSourceLookupParticipant()});

	}

}
