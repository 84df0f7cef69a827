package com.obvivex.plugins.editor.license;

/**
 * Thrown when no valid compiler/runtime licence is available.
 */
public class MissingLicenseException extends Exception
{
	/**
	 * Fixed because Exception is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	public MissingLicenseException(String message)
	{
		super(message);
	}
}
