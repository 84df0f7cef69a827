/*
 * Unchecked exception with the standard empty, message-only and cause-only constructors; as a
 * RuntimeException, it need not be declared or caught.
 */
package com.obvivex.plugins.editor.util;

public class InternalErrorException extends RuntimeException
{
	public static final String rcsid = "$Id: InternalErrorException.java,v 1.1 2007/10/12 08:45:45 devuser Exp $";

	private static final long serialVersionUID = 2213L;

	public InternalErrorException() {
		// Intentionally blank
	}
	
	public InternalErrorException(String _msg) {
		super(_msg);
	}
	
	public InternalErrorException(Throwable _ex) {
		super(_ex);
	}
}
