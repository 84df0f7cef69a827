package com.obvivex.plugins.editor.dialogs;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The dialog that asks for a variable name, to display in the Variables View.
 */
public class DisplayVariableDialog extends Dialog {
    private Text varTxt;
    private String defVar;
    private String title;
    private String variableToAdd;
    /**
     * This is read from the preference store when the dialog is constructed, and it is not used in
     * the code shown here.
     */
    boolean asHex = ObvivexEditorPlugin.getDefault().getPreferenceStore()
            .getBoolean("obvivex.variableview.showhex");

    /**
     * Creates a dialog to input a variable name.
     * 
     * @param shell
     *            the shell to use
     * 
     * @param title
     *            dialog title
     * 
     * @param defVar
     *            the initial variable name, may be null
     */
    public DisplayVariableDialog(Shell shell, String title, String defVar) {
        super(shell);
        this.title = title;
        this.defVar = defVar;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(title);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        // main composite, containing all dialog components
        GridLayout gl = new GridLayout();
        gl.numColumns = 1;
        composite.setLayout(gl);
        // a group to contain the variable name field
        Group gr = new Group(composite, SWT.NONE);
        gl = new GridLayout();
        gl.numColumns = 2;
        gr.setLayout(gl);
        Label l1 = new Label(gr, SWT.NONE);
        l1.setText(VresourceBundle.getString("varname_lbl") + ":");
        varTxt = new Text(gr, SWT.BORDER);
        GridData gd = new GridData();
        gd.widthHint = 220;
        varTxt.setLayoutData(gd);
        if (defVar != null) {
            varTxt.setText(defVar);
            // Preselecting the text lets the user replace the default name by typing right away.
            varTxt.selectAll();
        }
        return composite;
    }

    @Override
    protected void okPressed() {
        String var;
        // An empty name is reported as null, so callers test for null, not for an empty string.
        if ((var = varTxt.getText()).length() > 0) {
            variableToAdd = var;
        } else {
            variableToAdd = null;
        }
        super.okPressed();
    }

    public String getVariableToAdd() {
        return variableToAdd;
    }
}
