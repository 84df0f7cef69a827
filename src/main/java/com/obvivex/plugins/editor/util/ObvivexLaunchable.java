package com.obvivex.plugins.editor.util;

import org.eclipse.debug.ui.actions.ILaunchable;

/**
 * Marker type used to make workspace resources launchable.
 */
public class ObvivexLaunchable implements ILaunchable {}
