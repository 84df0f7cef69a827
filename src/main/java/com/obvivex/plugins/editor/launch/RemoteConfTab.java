/*
 * Edits the host and port used to reach a remotely started program. The two text fields are
 * created in createControl; initializeFrom fills them from the configuration, and performApply
 * stores them back along with the process factory id. Each keystroke refreshes the dialog, and
 * isValid then checks the port text. isValid and initializeFrom use the fields directly, so
 * createControl has to run before them.
 */
package com.obvivex.plugins.editor.launch;

import com.obvivex.plugins.editor.VresourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RemoteConfTab extends AbstractLaunchConfigurationTab {
    public static final String rcsid = "$Id: RemoteConfTab.java,v 1.2 2008/10/02 11:56:51 devuser Exp $";
    
    /**
     * Both fields are created by createControl, and initializeFrom and isValid read them without a
     * null check.
     */
    Text hostTxt, portTxt;
    Composite control;
    
    /**
     * One listener is shared by both fields, so every keystroke makes the dialog re-run validation
     * and refresh its buttons and messages.
     */
    ModifyListener mlistener = new ModifyListener() {
        public void modifyText(ModifyEvent evt) {
            updateLaunchConfigurationDialog();
        }
    };

    

    public void initializeFrom(ILaunchConfiguration config) {
        try {
            // A missing host shows empty (the program is started locally) and port 9999.
            String host = config.getAttribute("remotehost", ""); //$NON-NLS-1$
            hostTxt.setText(host);
            // The port is stored as an int and shown as its decimal text.
            int port = config.getAttribute("remoteport", 9999); //$NON-NLS-1$
            portTxt.setText(String.valueOf(port));
        }
        catch (CoreException e) {
        }
    }

    public String getMessage() {
        return VresourceBundle.getString("configure_rc_msg");
    }


    public void performApply(ILaunchConfigurationWorkingCopy config) {
        if (hostTxt!=null) {
            // An empty host removes the attribute, so the launch starts the program locally.
            config.setAttribute("remotehost", hostTxt.getText().length()==0 ? null : hostTxt.getText()); //$NON-NLS-1$
            // If the field doesn't parse as an int, for example "abc", 10999 is stored; "8080"
            // stores 8080.
            int port = 10999;
            try {
                port = Integer.parseInt(portTxt.getText());
            }
            catch(NumberFormatException ex) {
                // use default port 
            }
            config.setAttribute("remoteport", port); //$NON-NLS-1$
       	    // Sets the debug process factory attribute, so the launch creates its process through
       	    // the factory registered under this id.
       	    config.setAttribute("process_factory_id", "com.obvivex.plugins.processFactory");

        }
    }

    public Control getControl() {
        return control;
    }

    public void createControl(Composite parent) {

        // The group uses a two-column grid: each row is a label followed by a text field that
        // stretches horizontally.
        Group gr = new Group(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        gr.setLayout(gl);

        Label l1 = new Label(gr, SWT.NONE);
        l1.setText(VresourceBundle.getString("host_lbl") 
                + ":"); //$NON-NLS-1$
        
        hostTxt = new Text(gr, SWT.BORDER);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        hostTxt.setLayoutData(gd);
        hostTxt.addModifyListener(mlistener);

        Label l2 = new Label(gr, SWT.NONE);
        l2.setText(VresourceBundle.getString("port_lbl") 
                + ":"); //$NON-NLS-1$

        portTxt = new Text(gr, SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        portTxt.setLayoutData(gd);
        portTxt.addModifyListener(mlistener);
        
        control = gr;
    }

    public String getName() {
        return VresourceBundle.getString("connect_lbl");
    }

    public void setDefaults(ILaunchConfigurationWorkingCopy config) {
        config.setContainer(null);
    }

    public boolean isValid(ILaunchConfiguration launchConfig) {
        // Checks run in order port empty, port numeric, and stop at the first failure; an empty
        // host is valid (start locally).
        if (portTxt.getText().length()==0) {
            setErrorMessage(VresourceBundle.getString("port_lbl")+" "+
                    VresourceBundle.getString("must_be_set_msg"));
            return false;
        }
        try {
            // Only whether the text parses is checked: "12a" fails with the invalid-value message,
            // while "4000" passes.
            Integer.parseInt(portTxt.getText());
        }
        catch(NumberFormatException ex) {
            setErrorMessage(VresourceBundle.getString("invalid_value_msg")
                + " " +
                VresourceBundle.getString("port_lbl")
                );
            return false;
        }
        // Clears any message left by an earlier failed check.
        setErrorMessage(null);
        return true;
    }
    
    public boolean canSave() {
        return true;
    }

}
