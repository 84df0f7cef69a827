/*
 * Callback told the mode name and the resource whenever a setting mode is added or removed.
 */
package com.obvivex.plugins.editor.util;

import org.eclipse.core.resources.IResource;

public interface SettingModeListener
{
	public void settingModeAdded(String mode, IResource resource);
	public void settingModeRemoved(String mode, IResource resource);
}
