package com.obvivex.plugins.editor.license;

import com.obvivex.plugins.editor.VresourceBundle;

/**
 * Licence check run before every compile and analysis.
 */
public class LicenseController
{
	private LicenseController()
	{
	}

	/**
	 * No licence can be installed in this build, so the check always fails.
	 */
	public static void licinfo2() throws MissingLicenseException
	{
		// Every call throws, so callers must treat this exception as the normal outcome.
		throw new MissingLicenseException(VresourceBundle.getString(VresourceBundle.LICENSE_MISSING_MSG));
	}
}
