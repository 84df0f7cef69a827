/*
 * Wraps a single ResourceSettingsPanel so it can be placed in a preference page. The panel is
 * built either for a project or for a plugin preference store, and the public constructors pick
 * which. Property changes, defaults, validation and saving are all passed through to the panel.
 * Any validation message is set as the host page's error message, so a message here always counts
 * as a failure.
 */
package com.obvivex.plugins.editor.wizards;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ProjectSettingsPanel extends Composite implements PropertyChangeListener {
    
    private PreferencePage page;    
    private ResourceSettingsPanel panel;

    public ProjectSettingsPanel(Composite parent, IProject project, PreferencePage page) {
        // Project mode: there is no store, so the private constructor builds a project-bound
        // panel.
        this(parent, project, page, null);
    }

    public ProjectSettingsPanel(Composite parent, IPreferenceStore store, PreferencePage page) {
        // Store mode: there is no project, so the panel edits the preference store instead.
        this(parent, null, page, store);
    }

    private ProjectSettingsPanel(Composite parent, IProject project, PreferencePage page, IPreferenceStore store) {
        super(parent, SWT.NONE);
        this.page = page;
        setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gl = new GridLayout();
        setLayout(gl);

        // A non-null store wins. Each public constructor passes null for the other source, so only
        // one applies.
        if (store != null) {
            panel = new ResourceSettingsPanel(this, SWT.NONE, store);   
        } else {
            panel = new ResourceSettingsPanel(this, SWT.NONE, project, true);
        }
        
        GridData gd = new GridData(GridData.FILL_BOTH);
        // Asks for a width of 800 pixels while still filling the available space.
        gd.widthHint = 800;
        panel.setLayoutData(gd);
        panel.setPreferencePage(page);        
    } 
    
    /**
     * This method implements the propertyChange interface.
     * @param evt the PropertyChangeEvent
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (panel != null) {
            panel.propertyChange(evt);
        }
    }

    public void performDefaults() {
        if (panel != null) {
            panel.restoreProjectDefaults();
        }
    }
    
    /**
     * Any non-null message is shown as an error and returns false, unlike the project pages, which
     * show panel messages as warnings.
     */
    private boolean setPageValid(String errorMessage) {
        page.setErrorMessage(errorMessage);
        if (errorMessage == null) {
            return true;
        }
        return false;
    }   
    
    public boolean isValid() {

        if (panel == null) {
            return true;
        }

        String errorMessage = panel.validate();
        return setPageValid(errorMessage);
    }
    
    public void performOk(IResource resource, boolean createDirs) {
        
        // Hands saving to the panel. Whether missing folders are created is decided by createDirs.
        panel.setOptionsAsPersistent(resource, createDirs);       
    }
}
