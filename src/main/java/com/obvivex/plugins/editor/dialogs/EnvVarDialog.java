/*
 * Collects an environment entry as a name and a value, and keeps OK enabled only while the name is
 * a Java-style identifier. Values passed to the constructor fill the fields, and a non-empty name
 * locks the name field. OK copies both fields back, so the getters return what was entered, while
 * after Cancel they still return the constructor values.
 */
package com.obvivex.plugins.editor.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog used to enter the name and value of an environment entry.
 */
public class EnvVarDialog extends Dialog {
    private Text valueTxt;
    private String title;
    private Text nameTxt;
    private String value;
    private String name;

    public EnvVarDialog(Shell parentShell, String title) {
        this(parentShell, title, null, null);
    }

    /**
     * If a non-empty name is given, it cannot be edited.
     */
    public EnvVarDialog(Shell parentShell, String title, String name,
            String value) {
        super(parentShell);
        this.title = title;
        this.value = value;
        this.name = name;
    }

    @Override
    public void okPressed() {
        value = valueTxt.getText();
        name = nameTxt.getText();
        super.okPressed();
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(title);
    }

    // the OK button is enabled only when the name is a valid identifier
    void updateOkButtonEnabledState() {
        // The first character must be able to start an identifier and each later one must be able
        // to continue it. "PATH_2" enables OK, while "", "2PATH" and "MY-VAR" disable it, and the
        // loop stops at the first bad character, here '-'.
        boolean ok = true;
        char[] c;
        int i;
        c = nameTxt.getText().toCharArray();
        ok &= c.length > 0 && Character.isJavaIdentifierStart(c[0]);
        for (i = 1; i < c.length && ok; i++) {
            ok &= Character.isJavaIdentifierPart(c[i]);
        }
        // Button id 0 is JFace's OK button id.
        getButton(0).setEnabled(ok);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // This runs after createDialogArea, so nameTxt exists, and after the buttons are made, so
        // getButton finds OK. It sets the starting state, also for a fixed name.
        super.createButtonsForButtonBar(parent);
        updateOkButtonEnabledState();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        composite.setLayout(gl);
        Label lbl = new Label(composite, SWT.NONE);
        lbl.setText("NAME:");
        nameTxt = new Text(composite, SWT.BORDER);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        nameTxt.setLayoutData(gd);
        lbl = new Label(composite, SWT.NONE);
        lbl.setText("VALUE:");
        valueTxt = new Text(composite, SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 400;
        valueTxt.setLayoutData(gd);
        if (name != null && name.length() > 0) {
            // do not allow to edit the name
            nameTxt.setText(name);
            nameTxt.setEditable(false);
        }
        if (value != null) {
            valueTxt.setText(value);
        }
        // The listener is added after the initial setText, so the starting text triggers no check
        // before the OK button exists.
        nameTxt.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updateOkButtonEnabledState();
            }
        });
        return composite;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

}
