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
 * Dialog class used to insert a variable name to be added to those viewed by
 * the Obvivex Variables View.
 */
public class AddVariableDialog extends Dialog
{


	/** The text area where variable name must be inserted */
	private Text varTxt;
	
	
	/** The default variable name */
	private String defVar;
	

	/** The dialog title */
	private String title;

	/** The variable name to return back to the caller */
	private String variableToAdd;
	
	/**
	 * Read once when the dialog is built; changing the preference later does not affect an open
	 * dialog.
	 */
	boolean asHex = ObvivexEditorPlugin.getDefault ().getPreferenceStore ().getBoolean ("obvivex.variableview.showhex");


	public AddVariableDialog (
		Shell shell,
		String title,
		String defVar
	)
	{
		super (shell);
		this.title = title;
		this.defVar = defVar;
	}


	protected void configureShell (Shell newShell)
	{
		super.configureShell (newShell);
		newShell.setText (title);
	}

	
	/**
	 * A one-column outer layout holds a two-column group of label and text field.
	 */
	protected Control createDialogArea (Composite parent)
	{
		Composite composite = (Composite) super.createDialogArea (parent);
		GridLayout gl = new GridLayout ();
		gl.numColumns = 1;
		composite.setLayout (gl);

		
		Group gr = new Group (composite, SWT.NONE);
		gl = new GridLayout ();
		gl.numColumns = 2;
		gr.setLayout (gl);
		
		Label l1 = new Label (gr, SWT.NONE);
		l1.setText (VresourceBundle.getString ("varname_lbl") + ":");
		
		varTxt = new Text (gr, SWT.BORDER);
		GridData gd = new GridData ();
		gd.widthHint = 220;
		varTxt.setLayoutData (gd);
		
		// The default name is selected so typing replaces it at once.
		if (defVar != null)
		{
			varTxt.setText (defVar);
			varTxt.selectAll ();
		}


		return composite;
	}


	/**
	 * An empty field yields null, so the caller treats it like cancel; a cancelled dialog never
	 * sets the field and it stays null.
	 */
	protected void okPressed ()
	{
		String var = null;
		if ((var = varTxt.getText ()).length () > 0) variableToAdd = var;
		else variableToAdd = null;
		
		super.okPressed ();
	}


	/**
	 * Once the dialog is closed caller must get the variable name (if
	 * present) to be viewed by calling this method.
	 * 
	 * @return - the name of the variable to be added to those viewed from
	 * the Obvivex Variables View.
	 */
	public String getVariableToAdd ()
	{
		return variableToAdd;
	}
	

}
