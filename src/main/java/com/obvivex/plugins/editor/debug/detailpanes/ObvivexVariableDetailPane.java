package com.obvivex.plugins.editor.debug.detailpanes;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.debug.ObvivexVariable;

import org.eclipse.debug.ui.IDetailPane;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Detail pane that shows a read-only hex dump of the selected ObvivexVariable in a monospaced
 * StyledText.
 */
public class ObvivexVariableDetailPane implements IDetailPane {

	public static final String ID = "ObvivexVariableDetailPane";

	public static final String DESCRIPTION = "Hex Dump Viewer";

	IWorkbenchPartSite partSite;

	private Composite control;
	private StyledText text;

	public void init(IWorkbenchPartSite partSite) {
		this.partSite = partSite;
	}

	public Control createControl(Composite parent) {
		control = new Composite(parent, 0);
		control.setLayoutData(new GridData(GridData.FILL_BOTH));
		control.setLayout(new FillLayout());
		text = new StyledText(control, SWT.BORDER | SWT.H_SCROLL
				| SWT.V_SCROLL);
		// monospaced font so the hex dump columns line up
		text.setFont(ObvivexEditorPlugin.getDefault().getFontProvider().getFont(new FontData("Courier New", 10, SWT.NORMAL)));
		text.setEditable(false);
		return control;
	}

	public void dispose() {
		// Disposing the composite also disposes the child StyledText; assumes createControl has
		// run.
		control.dispose();
	}

	/**
	 * Any selection other than a ObvivexVariable clears the text, so no stale dump from an earlier
	 * variable stays visible.
	 */
	public void display(IStructuredSelection selection) {
		if (!selection.isEmpty() && selection.getFirstElement() instanceof ObvivexVariable) {
			ObvivexVariable var = (ObvivexVariable) selection.getFirstElement();

			String hexDump = var.getHexDump();
			text.setText(hexDump);
		}
		else {
			text.setText("");
		}
	}

	/**
	 * Sets focus to the pane's primary control.
	 */
	public boolean setFocus() {
		text.setFocus();
		return true;
	}

	public String getID() {
		return ID;
	}

	/**
	 * Name and description are the same constant string.
	 */
	public String getName() {
		return DESCRIPTION;
	}

	public String getDescription() {
		return DESCRIPTION;
	}
}
