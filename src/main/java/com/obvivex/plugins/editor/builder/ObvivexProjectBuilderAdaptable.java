/*
 * Empty PlatformObject subclass, so instances get the platform's adapter lookup through
 * getAdapter.
 */
package com.obvivex.plugins.editor.builder;

import org.eclipse.core.runtime.PlatformObject;

public class ObvivexProjectBuilderAdaptable 
			extends PlatformObject
{
}
