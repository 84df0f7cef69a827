/*
 * Supplies the tabs of the launch configuration dialog for this type: run, classpath, environment
 * and remote settings, in that order.
 */
package com.obvivex.plugins.editor.launch;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class ObvivexLaunchConfigurationTabGroups extends
		AbstractLaunchConfigurationTabGroup {

	public static final String rcsid = "$Id: IscobolLaunchConfigurationTabGroups.java,v 1.1 2008/05/21 09:13:08 jdoe Exp $";
	public static int counter = 1;

	public ObvivexLaunchConfigurationTabGroups() {
	}

	/**
	 * The same four tabs are built whatever the mode.
	 */
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		setTabs(new ILaunchConfigurationTab[] { new RunTab(),
				new ClasspathTab(), new EnvironmentTab(), new RemoteConfTab() });
	}

}
