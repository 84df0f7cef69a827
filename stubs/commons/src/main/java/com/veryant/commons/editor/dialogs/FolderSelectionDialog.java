// Stand-in for the outside editor toolkit (com.veryant.commons.editor): a picker for folders of a workspace project.
package com.veryant.commons.editor.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Shows the project and its folders as a tree and lets the user pick one folder, or several when
 * {@code multiSelect}. After OK, {@link #getSelection()} holds the chosen {@link IContainer}s (the
 * project itself can be chosen); after Cancel it is null.
 */
public class FolderSelectionDialog extends TitleAreaDialog {

	private final String title;
	private final String message;
	private final boolean multiSelect;
	private Object input;
	private TreeViewer viewer;
	private IStructuredSelection selection;

	public FolderSelectionDialog(Shell parent, String title, String message, boolean multiSelect, IProject project) {
		super(parent);
		this.title = title;
		this.message = message;
		this.multiSelect = multiSelect;
		this.input = project;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * The container whose folders are shown (normally the project).
	 *
	 * @throws IllegalArgumentException when {@code input} is not an {@link IContainer}
	 */
	public void setInput(Object input) {
		if (!(input instanceof IContainer)) {
			throw new IllegalArgumentException("Not a project or folder: " + input);
		}
		this.input = input;
		if (viewer != null) {
			viewer.setInput(new Object[] { input });
		}
	}

	/** The chosen containers after OK; null when the dialog was cancelled or not opened. */
	public IStructuredSelection getSelection() {
		return selection;
	}

	@Override
	public int open() {
		selection = null;
		return super.open();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		if (title != null) {
			setTitle(title);
		}
		if (message != null) {
			setMessage(message);
		}
		viewer = new TreeViewer(area, (multiSelect ? SWT.MULTI : SWT.SINGLE) | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 400;
		gd.heightHint = 300;
		viewer.getTree().setLayoutData(gd);
		viewer.setContentProvider(new FolderContentProvider());
		viewer.setLabelProvider(WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider());
		viewer.setComparator(new ViewerComparator());
		viewer.addSelectionChangedListener(e -> updateOk());
		viewer.addDoubleClickListener(e -> {
			if (!multiSelect && !viewer.getStructuredSelection().isEmpty()) {
				okPressed();
			}
		});
		if (input != null) {
			viewer.setInput(new Object[] { input });
			viewer.expandToLevel(2);
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		updateOk();
	}

	private void updateOk() {
		if (getButton(IDialogConstants.OK_ID) != null && viewer != null) {
			getButton(IDialogConstants.OK_ID).setEnabled(!viewer.getStructuredSelection().isEmpty());
		}
	}

	@Override
	protected void okPressed() {
		List<Object> chosen = new ArrayList<>();
		for (Object o : viewer.getStructuredSelection().toList()) {
			if (o instanceof IContainer) {
				chosen.add(o);
			}
		}
		selection = new StructuredSelection(chosen);
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		selection = null;
		super.cancelPressed();
	}

	/** Roots are the given array; children are the sub-folders of a container (hidden ones left out). */
	private static class FolderContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
			return inputElement instanceof Object[] ? (Object[]) inputElement : new Object[0];
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			List<IContainer> folders = new ArrayList<>();
			if (parentElement instanceof IContainer && ((IContainer) parentElement).isAccessible()) {
				try {
					for (IResource r : ((IContainer) parentElement).members()) {
						if (r.getType() == IResource.FOLDER && !r.getName().startsWith(".")) {
							folders.add((IContainer) r);
						}
					}
				} catch (CoreException e) {
					// unreadable container: shown without children
				}
			}
			return folders.toArray();
		}

		@Override
		public Object getParent(Object element) {
			return element instanceof IResource ? ((IResource) element).getParent() : null;
		}

		@Override
		public boolean hasChildren(Object element) {
			return getChildren(element).length > 0;
		}
	}
}
