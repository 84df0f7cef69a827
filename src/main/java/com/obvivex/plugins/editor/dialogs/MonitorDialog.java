/*
 * Shows a dialog that either edits the enabled and hexadecimal flags of an existing watchpoint or
 * creates a new watchpoint from a variable name. The constructor fixes the mode: a non-null
 * watchpoint means edit, otherwise defVar, when given, pre-fills a read-only name.
 * createDialogArea builds the widgets and copies that initial state into them. okPressed then
 * writes changed flags back to the watchpoint, or resolves the typed name to a declaration line
 * and builds a new watchpoint. Callers read the outcome through getWatchpoint and isModified after
 * the dialog closes.
 */
package com.obvivex.plugins.editor.dialogs;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.debug.ObvivexWatchpoint;
import com.obvivex.plugins.editor.debug.util.DebuggerParseException;
import com.obvivex.plugins.editor.debug.util.TokenManager;
import com.obvivex.plugins.editor.debug.util.VarName;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.veryant.commons.editor.util.IsFragment;
import com.veryant.commons.editor.util.VarDecl;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MonitorDialog extends Dialog
{

    private Text varTxt;
    private Button enBtn;
    private Button hexBtn;
    private String title;
    /**
     * Null while a new watchpoint is being defined; okPressed replaces it only when the name
     * resolves and construction succeeds, otherwise it stays null.
     */
    private ObvivexWatchpoint watchpoint;
    private String defVar;
    /**
     * Becomes true in setModified as soon as one flag differs from the watchpoint; it stays false
     * in the new-watchpoint case.
     */
    private boolean modified;

    public MonitorDialog(Shell shell, String title, ObvivexWatchpoint def,
	    String defVar)
    {
	super(shell);
	this.title = title;
	watchpoint = def;
	this.defVar = defVar;
    }

    @Override
    protected void configureShell(Shell newShell)
    {
	super.configureShell(newShell);
	newShell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
	Composite composite;

	composite = (Composite) super.createDialogArea(parent);
	GridLayout gl = new GridLayout();
	gl.numColumns = 1;
	composite.setLayout(gl);

	Group gr = new Group(composite, SWT.NONE);
	gl = new GridLayout();
	gl.numColumns = 2;
	gr.setLayout(gl);

	hexBtn = new Button(gr, SWT.CHECK);
	hexBtn.setText(VresourceBundle.getString("hexadecimal_lbl"));
	GridData gd = new GridData();
	gd.horizontalSpan = 2;
	hexBtn.setLayoutData(gd);

	enBtn = new Button(gr, SWT.CHECK);
	enBtn.setText(VresourceBundle.getString("enabled_lbl"));
	gd = new GridData();
	gd.horizontalSpan = 2;
	enBtn.setLayoutData(gd);

	Label l = new Label(gr, SWT.NONE);
	l.setText(VresourceBundle.getString("varname_lbl"));

	varTxt = new Text(gr, SWT.BORDER);
	gd = new GridData();
	gd.widthHint = 220;
	varTxt.setLayoutData(gd);

	if (watchpoint != null)
	{

	    // The variable of an existing watchpoint cannot be renamed here; only its flags can be
	    // edited.
	    varTxt.setEditable(false);
	    String name = watchpoint.getVariableName();
	    if (name.length() > 0)
	    {
		varTxt.setText(name);
		varTxt.selectAll();
	    }
	    try
	    {
		// If isEnabled throws, the checkbox simply stays unchecked.
		enBtn.setSelection(watchpoint.isEnabled());
	    }
	    catch (CoreException ex)
	    {
		/* do nothing... */
	    }
	    if (watchpoint.isHexadecimal())
	    {
		if (watchpoint.isHexadecimal())
		{
		    hexBtn.setSelection(true);
		}
	    }
	}
	else if (defVar != null)
	{

	    // A name supplied by the caller is fixed, and the new watchpoint defaults to enabled.
	    varTxt.setText(defVar);
	    enBtn.setSelection(true);
	    varTxt.setEditable(false);
	}
	else
	{
	    // new watchpoint...
	    enBtn.setSelection(true);
	}
	return composite;
    }

    @Override
    protected void okPressed()
    {
	String s;
	if (watchpoint != null)
	{
	    try
	    {
		// Each flag is compared with its current value, so the marker is touched only when the
		// user actually changed something.
		if (enBtn.getSelection() != watchpoint.isEnabled())
		{
		    setModified();
		    watchpoint.setEnabled(enBtn.getSelection());
		}
		if (hexBtn.getSelection() != watchpoint.isHexadecimal())
		{
		    setModified();
		    watchpoint.setHexadecimal(hexBtn.getSelection());
		}
		// Clears the SKIP_EVENT attribute that setModified raised before the first change, so it
		// is true only while the flags are being written.
		if (modified)
		{
		    watchpoint.getMarker().setAttribute("SKIP_EVENT", false);
		}
	    }
	    catch (CoreException ex)
	    {
		/* do nothing... */
	    }
	}
	else if ((s = varTxt.getText()).length() > 0)
	{
	    // is a new watchpoint
	    String varname = s;

	    ObvivexEditor ed = PluginUtilities.getActiveObvivexEditor();
	    int lineNumber = -1;

	    IStorage storage = null;
	    try
	    {
		TokenManager tm;
		VarName vn;

		// The typed text is parsed into a name plus qualifying ancestors; a parse error leaves
		// lineNumber at -1.
		tm = new TokenManager(varname);
		vn = new VarName(tm);
		VarDecl vdecl;
		IsFragment progFragment = ed.getProgramFragment();
		if (progFragment != null && (vdecl = 
			progFragment.getVarDecl(vn.getName())) != null)
		{
		    // variable's name exists in program
		    VarDecl[] duplVars = vdecl.getDuplicatesVars();
		    // A single declaration with that name is taken directly, without checking its
		    // qualifiers; an empty array leaves lineNumber at -1.
		    if (duplVars.length == 1)
		    {
			lineNumber = duplVars[0].getStartLine();
		    }
		    else
		    {
			// Ancestor j must match the j-th enclosing fragment, walking outward from the
			// declaration, ignoring case, and the first full match wins. With qualifiers [B, C], a
			// declaration whose parent is B and grandparent is C is chosen. An unqualified name
			// matches the first duplicate.
			for (int i = 0; i < duplVars.length && lineNumber < 0; i++)
			{
			    boolean ok = true;
			    IsFragment p = duplVars[i].getParent();
			    for (int j = 0; j < vn.getNAncestors() && ok; j++)
			    {
				if (p != null && p.getName().equalsIgnoreCase(
					vn.getAncestor(j)))
				{
				    p = p.getParent();
				}
				else
				{
				    ok = false;
				}
			    }
			    if (ok)
			    {
				lineNumber = duplVars[i].getStartLine();
			    }
			}
		    }
		}
	    }
	    catch (DebuggerParseException ex)
	    {
		/* do nothing, lineNumber remains = -1 */
	    }

	    if (lineNumber >= 0)
	    {
		// The storage handed to the watchpoint comes from the editor input, which is asked for a
		// resource adapter first and a storage adapter second.
		storage = (IStorage) ed.getEditorInput().getAdapter(
			IResource.class);
		if (storage == null)
		{
		    storage = (IStorage) ed.getEditorInput().getAdapter(
			    IStorage.class);
		}
		try
		{
		    watchpoint = new ObvivexWatchpoint(varname, hexBtn.getSelection(),
			    enBtn.getSelection(), storage, lineNumber + 1, ed);
		}
		catch (CoreException ex)
		{
		    /* do nothing */
		}
	    }
	    else
	    {
		// An unresolved name only logs an error; the dialog still closes, leaving no watchpoint.
		PluginUtilities.logError(VresourceBundle.getString(
			"data_item_not_found_msg"));
	    }
	}
	super.okPressed();
    }

    /**
     * Raises SKIP_EVENT on the marker once, before the first flag change, then records the change;
     * a CoreException from the marker propagates to okPressed.
     */
    private void setModified() throws CoreException
    {
	if (!modified)
	{
	    watchpoint.getMarker().setAttribute("SKIP_EVENT", true);
	}
	modified = true;
    }

    /**
     * Returns the edited watchpoint, the newly created one, or null when none was created.
     */
    public ObvivexWatchpoint getWatchpoint()
    {
	return watchpoint;
    }

    public boolean isModified()
    {
	return modified;
    }
}
