/*
 * Edits the launch configuration's environment variable list and its append flag through an
 * EnvironmentGroup. initializeFrom loads both attributes into the group, and performApply writes
 * them back once createControl has built the control. Group edits trigger a dialog refresh through
 * the listener that createControl installs, and validation never fails.
 */
package com.obvivex.plugins.editor.launch;

import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.dialogs.EnvironmentGroup;
import com.obvivex.plugins.editor.util.PluginUtilities;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * This tab is launch configuration tab for environment variables.
 */
public class EnvironmentTab extends AbstractLaunchConfigurationTab {
    Control control;
    private EnvironmentGroup environmentGroup = new EnvironmentGroup();
    
    public void createControl(Composite parent) {
        environmentGroup.setPropertyChangeListener(new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                updateLaunchConfigurationDialog();
            }
        });
        control = environmentGroup.createControl(parent, null);
    }
    
    public String getName() {
        return VresourceBundle.getString("environment_lbl");
    }

    public void initializeFrom(ILaunchConfiguration config) {
        try {            
            // Absent attributes give a null variable list and an append flag of true, and the
            // group receives both exactly as read.
            environmentGroup.init(config.getAttribute("envvar", (List)null), //$NON-NLS-1$
            		config.getAttribute("appendenv", true)); //$NON-NLS-1$
        }
        catch (CoreException ex) {
            // A read failure is logged, and the group keeps its earlier contents.
            PluginUtilities.log(ex);
        }
    }

    public void performApply(ILaunchConfigurationWorkingCopy config) {
        List envVars = environmentGroup.getEnvironmentVariables();
        // The list is fetched before this check, but the two attributes are written only after
        // createControl has built the control.
        if (control!=null) {
            config.setAttribute("envvar", envVars); //$NON-NLS-1$
            config.setAttribute("appendenv", environmentGroup.getAppendEnvironment()); //$NON-NLS-1$
        }
    }

    public void setDefaults(ILaunchConfigurationWorkingCopy config) {
        // A null container keeps the configuration stored locally in workspace metadata.
        config.setContainer(null);
    }

    public boolean isValid(ILaunchConfiguration launchConfig) {
        // There are no checks, so any variable list, including an empty one, is accepted.
        return true;
    }

    public boolean canSave() {
        return true;
    }

    public String getMessage() {
        return VresourceBundle.getString("set_envvars_msg");
    }

    public Control getControl() {
        return control;
    }
}
