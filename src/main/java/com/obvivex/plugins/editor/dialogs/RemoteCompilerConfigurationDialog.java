/*
 * Collects the settings for a remote compiler: server host and port, a preprocessor choice, and
 * three output flags. The constructor stores the initial values, substituting localhost and port
 * 11999 for missing ones. createDialogArea builds the widgets and loads those values into them. It
 * also wires the three radio buttons to setUseAllPP, setDontUsePP and setUsePPList, which keep the
 * selection and enabled states consistent with one another. okPressed validates the form and, only
 * when it passes, copies the widget state back into the fields. There the preprocessor choice is
 * encoded as ALL, NONE or a comma-separated list, which callers read through the getters once the
 * dialog closes.
 */
package com.obvivex.plugins.editor.dialogs;

import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.util.PluginUtilities;

import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RemoteCompilerConfigurationDialog extends Dialog
{
	/**
	 * These hold the initial values until a successful okPressed overwrites them; preprocessorList
	 * is null, ALL, NONE, or a comma-separated list of names.
	 */
	private String host, port, preprocessorList;
	private boolean generateClass, generateError, generateListing;
	private Text hostTxt, portTxt;
	private List ppList;
	private Button addBtn, removeBtn, removeAllBtn;
	private Button genClsBtn, genErrBtn, genLstBtn;
	private Button useAllPPBtn, dontUsePPBtn, ppListBtn;

	public RemoteCompilerConfigurationDialog(Shell parentShell, String host,
			String port, String preprocessorList, boolean generateClass,
			boolean generateError, boolean generateListing)
	{
		super(parentShell);

		/* init data members */
		this.host = host;
		// A null or empty host or port falls back to a default, so the text fields are never
		// filled from a null value.
		if (this.host == null || this.host.length() == 0)
			this.host = "localhost";

		this.port = port;
		if (this.port == null || this.port.length() == 0)
			this.port = "11999";

		this.preprocessorList = preprocessorList;
		this.generateClass = generateClass;
		this.generateError = generateError;
		this.generateListing = generateListing;
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite area = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout();
		area.setLayout(gl);

		Group serverGrp = new Group(area, SWT.NONE);
		serverGrp.setText("Server");
		gl = new GridLayout();
		gl.numColumns = 2;
		serverGrp.setLayout(gl);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		serverGrp.setLayoutData(gd);

		Label l = new Label(serverGrp, SWT.NONE);
		l.setText(VresourceBundle.getString("hostname_lbl") + ":");

		hostTxt = new Text(serverGrp, SWT.BORDER);
		gd = new GridData();
		gd.widthHint = 200;
		hostTxt.setLayoutData(gd);

		l = new Label(serverGrp, SWT.NONE);
		l.setText(VresourceBundle.getString("portnumber_lbl") + ":");

		portTxt = new Text(serverGrp, SWT.BORDER);
		gd = new GridData();
		gd.widthHint = 50;
		portTxt.setLayoutData(gd);

		Group ppGrp = new Group(area, SWT.NONE);
		ppGrp.setText("PreProcessors");
		gl = new GridLayout();
		ppGrp.setLayout(gl);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		ppGrp.setLayoutData(gd);

		useAllPPBtn = new Button(ppGrp, SWT.RADIO);
		useAllPPBtn.setText(VresourceBundle.getString("use_all_pp_lbl"));

		dontUsePPBtn = new Button(ppGrp, SWT.RADIO);
		dontUsePPBtn.setText(VresourceBundle.getString("dont_use_pp_lbl"));

		ppListBtn = new Button(ppGrp, SWT.RADIO);
		ppListBtn.setText(VresourceBundle.getString("use_pp_list_lbl"));

		Composite ppListGrp = new Composite(ppGrp, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		ppListGrp.setLayoutData(gd);
		gl = new GridLayout();
		gl.numColumns = 2;
		ppListGrp.setLayout(gl);

		ppList = new List(ppListGrp, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 150;
		ppList.setLayoutData(gd);

		Composite buttonCmp = new Composite(ppListGrp, SWT.NONE);
		gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		buttonCmp.setLayoutData(gd);
		buttonCmp.setLayout(new GridLayout());

		addBtn = new Button(buttonCmp, SWT.PUSH);
		addBtn.setText(VresourceBundle.getString("add_lbl"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		addBtn.setLayoutData(gd);
		addBtn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Cancelling makes getValue return null and blank input is ignored, so only
				// non-blank names are added; duplicates are not checked.
				InputDialog d = new InputDialog(getShell(), getShell()
						.getText(), "PreProcessor Name:", null, null);
				d.open();
				String val = d.getValue();
				if (val != null && val.trim().length() > 0)
				{
					ppList.add(val);
				}
			}
		});

		removeBtn = new Button(buttonCmp, SWT.PUSH);
		removeBtn.setText(VresourceBundle.getString("remove_lbl"));
		removeBtn.setLayoutData(gd);
		removeBtn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Removes every selected entry in one call.
				ppList.remove(ppList.getSelectionIndices());
			}
		});

		removeAllBtn = new Button(buttonCmp, SWT.PUSH);
		removeAllBtn.setText(VresourceBundle.getString("remove_all_lbl"));
		removeAllBtn.setLayoutData(gd);
		removeAllBtn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				ppList.removeAll();
			}
		});

		Group optionGrp = new Group(area, SWT.NONE);
		optionGrp.setText("Options");
		gl = new GridLayout();
		optionGrp.setLayout(gl);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		optionGrp.setLayoutData(gd);

		genClsBtn = new Button(optionGrp, SWT.CHECK);
		genClsBtn.setText(VresourceBundle.getString("gen_cls_lbl"));
		gd = new GridData();
		genClsBtn.setLayoutData(gd);

		genLstBtn = new Button(optionGrp, SWT.CHECK);
		genLstBtn.setText(VresourceBundle.getString("gen_lst_lbl"));
		gd = new GridData();
		genLstBtn.setLayoutData(gd);

		genErrBtn = new Button(optionGrp, SWT.CHECK);
		genErrBtn.setText(VresourceBundle.getString("gen_err_lbl"));
		gd = new GridData();
		genErrBtn.setLayoutData(gd);

		if (host != null)
			hostTxt.setText(host);
		if (port != null)
			portTxt.setText(port);

		genClsBtn.setSelection(generateClass);
		genLstBtn.setSelection(generateListing);
		genErrBtn.setSelection(generateError);

		// Tokens are read in order. ALL or NONE, in any case, switch to that mode, clear any names
		// already added, and stop parsing, so "a,ALL,b" ends in use-all mode with an empty list.
		// Any other token selects list mode and is appended.
		if (preprocessorList != null)
		{

			StringTokenizer stn = new StringTokenizer(preprocessorList, ",");
			while (stn.hasMoreTokens())
			{
				String tk = stn.nextToken();

				if (tk.equalsIgnoreCase("ALL"))
				{
					setUseAllPP();
					ppList.removeAll();
					break;
				}
				else if (tk.equalsIgnoreCase("NONE"))
				{
					setDontUsePP();
					ppList.removeAll();
					break;
				}
				else
				{
					setUsePPList();
					ppList.add(tk);
				}
			}
			// List mode is also selected when no tokens were found at all, as with an empty
			// string; only the radio is set then, since setUsePPList never ran.
			if (!useAllPPBtn.getSelection() && !dontUsePPBtn.getSelection())
				ppListBtn.setSelection(true);
		}
		else
		{
			// With no saved list, all preprocessors are used by default.
			setUseAllPP();
		}

		useAllPPBtn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				setUseAllPP();
			}
		});

		dontUsePPBtn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				setDontUsePP();
			}
		});

		ppListBtn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				setUsePPList();
			}
		});

		return area;
	}

	/**
	 * The list and its buttons are disabled but not cleared, so switching back to list mode
	 * restores the same entries.
	 */
	private void setUseAllPP()
	{
		useAllPPBtn.setSelection(true);
		dontUsePPBtn.setSelection(false);
		ppListBtn.setSelection(false);
		ppList.setEnabled(false);
		addBtn.setEnabled(false);
		removeBtn.setEnabled(false);
		removeAllBtn.setEnabled(false);
		genClsBtn.setEnabled(true);
	}

	/**
	 * Without preprocessors, the generate-class option is forced on and locked. The other two
	 * modes unlock it again but leave its checked state as it is.
	 */
	private void setDontUsePP()
	{
		useAllPPBtn.setSelection(false);
		dontUsePPBtn.setSelection(true);
		ppListBtn.setSelection(false);
		ppList.setEnabled(false);
		addBtn.setEnabled(false);
		removeBtn.setEnabled(false);
		removeAllBtn.setEnabled(false);
		genClsBtn.setEnabled(false);
		genClsBtn.setSelection(true);
	}

	/**
	 * Enables the list and its edit buttons; no mode switch ever clears the entries.
	 */
	private void setUsePPList()
	{
		useAllPPBtn.setSelection(false);
		dontUsePPBtn.setSelection(false);
		ppListBtn.setSelection(true);
		ppList.setEnabled(true);
		addBtn.setEnabled(true);
		removeBtn.setEnabled(true);
		removeAllBtn.setEnabled(true);
		genClsBtn.setEnabled(true);
	}

	/**
	 * Checks run in order on host, then port, then a non-empty list in list mode. Any failure logs
	 * an error and returns before super.okPressed, so the dialog stays open and the fields keep
	 * their previous values.
	 */
	public void okPressed()
	{
		/* validate data... */

		/* validate host data */
		if (!PluginUtilities.validateHostName(hostTxt.getText()))
		{
			PluginUtilities.
				logError(VresourceBundle.getString("invalid_host_msg"));
			return;
		}

		/* validate port data */
		if (!PluginUtilities.validatePortNumber(portTxt.getText()))
		{
			PluginUtilities.
				logError(VresourceBundle.getString("invalid_port_msg"));
			return;
		}

		if (ppListBtn.getSelection() && ppList.getItemCount() == 0)
		{
			PluginUtilities.
				logError(VresourceBundle.getString("add_pp_msg"));
			return;
		}

		/* if data is valid, set properties */
		host = hostTxt.getText();
		port = portTxt.getText();
		generateClass = genClsBtn.getSelection();
		generateError = genErrBtn.getSelection();
		generateListing = genLstBtn.getSelection();

		// The ALL and NONE keywords written here are the ones createDialogArea parses, so
		// reopening the dialog with this value restores the mode. In list mode, items a, b and c
		// become "a,b,c", and the earlier check guarantees that getItem(0) exists.
		if (useAllPPBtn.getSelection())
		{
			preprocessorList = "ALL";
		}
		else if (!dontUsePPBtn.getSelection())
		{
			preprocessorList = ppList.getItem(0);
			for (int i = 1; i < ppList.getItemCount(); i++)
				preprocessorList += "," + ppList.getItem(i);
		}
		else
		{
			preprocessorList = "NONE";
		}

		super.okPressed();
	}

	/**
	 * The getters return the values accepted by the last successful okPressed. If it never
	 * succeeded, they return the constructor's values, including the host and port defaults.
	 */
	public String getPreprocessorList()
	{
		return preprocessorList;
	}

	public String getHost()
	{
		return host;
	}

	public String getPort()
	{
		return port;
	}

	public boolean isGenerateClass()
	{
		return generateClass;
	}

	public boolean isGenerateError()
	{
		return generateError;
	}

	public boolean isGenerateListing()
	{
		return generateListing;
	}

	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText(VresourceBundle.getString("rc_config_title"));
	}
}
