/*
 * Edits the launch configuration's runtime jar and classpath through a ClasspathGroup.
 * initializeFrom fills the group from the stored attributes: an empty jar falls back to the
 * plugin's default build, and an empty classpath falls back to the value stored on the named
 * project. performApply writes both attributes back, but only once createControl has built the
 * widgets. Every edit in the group refreshes the dialog through the listener that createControl
 * installs.
 */
package com.obvivex.plugins.editor.launch;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.dialogs.ClasspathGroup;
import com.obvivex.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ClasspathTab extends AbstractLaunchConfigurationTab {
    /**
     * Set by createControl; it stays null until the dialog builds the tab, and performApply writes
     * nothing while it is null.
     */
    Control control;
    private ClasspathGroup classpathGroup = new ClasspathGroup();

    /**
     * Read once at construction. performApply stores it as the jar when the group's jar field is
     * empty, and isValid accepts an empty jar only when this is non-empty.
     */
    private String libPath;

    public ClasspathTab() {
        super();
        libPath = PluginUtilities.getObvivexLibraryPath();
    }

    public void initializeFrom(ILaunchConfiguration config) {
        // A CoreException from any attribute read is swallowed, and the group keeps whatever
        // values it held before.
        try {
            // jar
            String defJar = config.getAttribute("vjar", (String)null); //$NON-NLS-1$
            // An absent or empty "vjar" attribute falls back to the plugin's default build.
            if (defJar==null||defJar.length()==0)
                defJar = ObvivexEditorPlugin.getDefault().getDefaultIscobolBuild();
            
        	// project
            String defCp = null;
			String projName = config.getAttribute("projectname", "");
            if (projName.length() > 0) {
    			IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(projName);
    			// The stored project classpath is read only for a project that exists and is open;
    			// otherwise defCp stays null.
    			if (p!=null&&p.exists()&&p.isOpen()) {
    				defCp = PluginUtilities.getPersistentProperty(p, "Default", "obvivex.classpath");
    			}
            }
            // what's read from current config. has precedence
            String cp = config.getAttribute("classpath", (String)null); //$NON-NLS-1$
            if (cp==null || cp.length()==0) {
            	cp = defCp;
            }
            classpathGroup.init(defJar, cp); 
        }
        catch (CoreException e) {
        }
    }

    public String getMessage() {
        return VresourceBundle.getString("configure_cp_msg");
    }


    public void performApply(ILaunchConfigurationWorkingCopy config) {
        if (control!=null) {
        	String jarAttr = classpathGroup.getObvivexJar();
        	if (jarAttr.length()==0) jarAttr = libPath;
            config.setAttribute("vjar", jarAttr);
       	    config.setAttribute("classpath", classpathGroup.getClasspath());
        }
    }

    public Control getControl() {
        return control;
    }

    public void createControl(Composite parent) {
        classpathGroup.setPropertyChangeListener(new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                updateLaunchConfigurationDialog();
            }
        });
    	control = classpathGroup.createControl(parent, null);
    }

    public String getName() {
        return VresourceBundle.getString("classpath_lbl");
    }

    public void setDefaults(ILaunchConfigurationWorkingCopy config) {
        // A null container stores the configuration locally in workspace metadata rather than as a
        // file inside a project.
        config.setContainer(null);
    }

    public boolean isValid(ILaunchConfiguration launchConfig) {
    	// The tab is invalid only when both the group's jar and the library path are empty. For
    	// example, jar "" with a non-empty libPath passes, because performApply will then store
    	// libPath.
    	if (classpathGroup.getObvivexJar().length()>0) {
	        setErrorMessage(null);
    	}
    	else if (libPath.length()==0) {
	        setErrorMessage(VresourceBundle.getString("obvivex_library_lbl")+" "+VresourceBundle.getString("must_be_set_msg"));
	        return false;
    	}
        return true;
    }
    
    public boolean canSave() {
        return true;
    }

}
