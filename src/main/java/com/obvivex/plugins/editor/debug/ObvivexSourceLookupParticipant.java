/*
 * Names the source of an ObvivexStackFrame by its getFilename; any other object gets null. The
 * remote participant uses getBaseFilename instead.
 */
package com.obvivex.plugins.editor.debug;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;

public class ObvivexSourceLookupParticipant extends AbstractSourceLookupParticipant {
    public static final String rcsid = "$Id: IscobolSourceLookupParticipant.java,v 1.1 2007/01/22 09:35:29 devuser Exp $";

	public String getSourceName(Object object) throws CoreException {
		if (object instanceof ObvivexStackFrame) {
			return ((ObvivexStackFrame)object).getFilename();
		} else {
			return null;
		}
	}
}
