/*
 * Names the source of an ObvivexStackFrame by its getBaseFilename; any other object gets null, so
 * this participant finds nothing for it.
 */
package com.obvivex.plugins.editor.debug;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;

public class ObvivexRemoteSourceLookupParticipant extends
		AbstractSourceLookupParticipant {

	public String getSourceName(Object object) throws CoreException {
		if (object instanceof ObvivexStackFrame) {
			return ((ObvivexStackFrame)object).getBaseFilename();
		} else {
			return null;
		}
	}

}
