/*
 * Source lookup director for remote debugging, with two participants: one naming a frame's source
 * by getFilename, the other by getBaseFilename.
 */
package com.obvivex.plugins.editor.debug;

import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;

public class ObvivexRemoteSourceLookupDirector extends
		AbstractSourceLookupDirector {
    public static final String rcsid = "$Id: IscobolRemoteSourceLookupDirector.java,v 1.2 2008/10/02 11:53:37 devuser Exp $";
    public static final String ID = "IscobolRemoteSourceLookupDirector";

    public ObvivexRemoteSourceLookupDirector() {
			super();
		}

		@Override
		public void initializeParticipants() {
			// Both participants are registered in a single call, the getFilename one first.
			addParticipants(new ISourceLookupParticipant[]{
					new ObvivexSourceLookupParticipant(),
					new ObvivexRemoteSourceLookupParticipant()
			});
		}
}
