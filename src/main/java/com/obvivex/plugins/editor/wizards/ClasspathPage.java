/*
 * Lets the user edit a project's classpath as a list of archive and folder entries, either as a
 * property page or as a page inside a wizard. When the contents are built, the tree is filled from
 * the resource's "obvivex.classpath" property by splitting it on the platform path separator.
 * Three buttons change only the tree: add archives, add a class folder, and remove the selected
 * entries. On OK the tree items are joined back with the same separator and stored on the project,
 * and then the project options are saved. The wizard and neighbour-page fields are only stored and
 * handed back, and the page never enables Next itself.
 */
package com.obvivex.plugins.editor.wizards;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.PropertyPage;

public class ClasspathPage extends PropertyPage implements IWizardPage {

	/* CVS id */
	public static final String rcsid = "$Id: ClasspathPage.java,v 1.6 2008/12/12 11:16:04 devuser Exp $"; //$NON-NLS-1$

	private IWizard wizard;
	private IWizardPage prevPage, nextPage;
	/**
	 * Each item's text is one classpath entry, and getClasspath reads the entries back from here,
	 * so the tree is the page's only record of the edited list.
	 */
	private Tree tree;

	public ClasspathPage() {
		super();
		setTitle(VresourceBundle.getString("class_path_title")); //$NON-NLS-1$
		// Restore Defaults and Apply are hidden, so entries reach the project only through
		// performOk.
		noDefaultAndApplyButton();
	}

	/**
	 * Returning false means this page never enables the wizard's Next button.
	 */
	public boolean canFlipToNextPage() {
		return false;
	}

	public String getName() {
		return ""; //$NON-NLS-1$
	}	// getName

	public IWizard getWizard() {
		return wizard;
	}	// getWizard

	public void setWizard(IWizard w) {
		wizard = w;
	}	// setWizard

	public void setNextPage(IWizardPage page) {
		nextPage = page;
	}	// setNextPage

	public IWizardPage getNextPage() {
		return nextPage;
	}	// getNextPage

	public void setPreviousPage(IWizardPage page) {
		prevPage = page;
	}	// setPreviousPage

	public IWizardPage getPreviousPage() {
		return prevPage;
	}	// getPreviousPage

	/**
	 * Any list, including an empty one, counts as complete, so a wizard can always finish from
	 * here.
	 */
	public boolean isPageComplete() {
		return true;	
	}	// isPageComplete
	
	/**
	 * Only chooses the icon. The suffix test is case-sensitive, so "lib.jar" gets the jar icon and
	 * "lib.JAR" gets the folder icon.
	 */
	private boolean isJar(String path) {
		if (!path.endsWith(".jar") && !path.endsWith(".zip"))	 //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		else
			return true;
	}	// isJar
	
	public Control createContents(Composite parent) {

		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout();
		// The tree takes the first column and spans three rows; the three buttons stack in the
		// second column beside it.
		gl.numColumns = 2;
		comp.setLayout(gl);
		
		Label lbl = new Label(comp, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		lbl.setText(VresourceBundle.getString("jar_class_lbl")); //$NON-NLS-1$
		lbl.setLayoutData(gd);
		
		tree = new Tree(comp, SWT.BORDER);
		gd = new GridData(GridData.FILL_BOTH);
		gd.verticalSpan = 3;
		tree.setLayoutData(gd);
		
		String cp = null;
		// getElement can be null when the page is used inside a wizard, and the tree then starts
		// empty.
		if (getElement() != null)
			cp = PluginUtilities.getPersistentProperty((IResource) getElement(), "Default", "obvivex.classpath"); //$NON-NLS-1$ //$NON-NLS-2$
		if (cp != null) {
			// Where the separator is ':', "a.jar:classes" becomes two items, a.jar with the jar
			// icon and classes with the folder icon; StringTokenizer skips the empty token between
			// doubled separators.
			StringTokenizer st = new StringTokenizer(cp, File.pathSeparator);
			while (st.hasMoreTokens()) {
				String tk = st.nextToken();
				TreeItem item = new TreeItem(tree, SWT.NONE);
				item.setText(tk);
				if (isJar(tk))
					item.setImage(ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/jar.gif")); //$NON-NLS-1$
				else
					item.setImage(ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/folder.gif")); //$NON-NLS-1$
					
			}	// while
		}	// if
		
		// Declared final so the listener can reach the button's shell to parent the dialog.
		final Button addJars = new Button(comp, SWT.PUSH);
		addJars.setText(VresourceBundle.getString("add_jar_lbl")); //$NON-NLS-1$
		gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		addJars.setLayoutData(gd);
		addJars.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				FileDialog fd = new FileDialog(addJars.getShell(), SWT.OPEN);
				fd.setText(VresourceBundle.getString("add_jars_lbl")); //$NON-NLS-1$
				fd.setFilterExtensions(new String[] {"*.jar", "*.zip"}); //$NON-NLS-1$ //$NON-NLS-2$
				fd.setFilterNames(new String[] {"*.jar", "*.zip"}); //$NON-NLS-1$ //$NON-NLS-2$
				fd.open();
				String[] jars = fd.getFileNames();
				if (jars != null) {
					// The dialog returns bare file names, so each one is prefixed with the
					// directory the dialog ended in.
					String path = fd.getFilterPath();
					for (int i = 0; i < jars.length; i++) {
						TreeItem item = new TreeItem(tree, SWT.NONE);
						item.setImage(ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/jar.gif")); //$NON-NLS-1$
						// With a filter path of "/opt/lib" and a chosen name of "x.jar", the entry
						// is "/opt/lib/x.jar".
						item.setText(path + "/" + jars[i]); //$NON-NLS-1$
					}	// for
				}	// if
			}
		});
		
		final Button addCf = new Button(comp, SWT.PUSH);
		addCf.setText(VresourceBundle.getString("add_class_fld_lbl")); //$NON-NLS-1$
		gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		addCf.setLayoutData(gd);
		addCf.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				DirectoryDialog dd = new DirectoryDialog(addCf.getShell(), SWT.OPEN);
				dd.setText(VresourceBundle.getString("add_class_fld_lbl")); //$NON-NLS-1$
				// open returns null when the dialog is cancelled, and nothing is added then.
				String dir = dd.open();
				if (dir != null) {
					TreeItem item = new TreeItem(tree, SWT.NONE);
					item.setImage(ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/folder.gif")); //$NON-NLS-1$
					item.setText(dir);
				}
				
			}
		});

		Button remove = new Button(comp, SWT.PUSH);
		remove.setText(VresourceBundle.getString("remove_lbl")); //$NON-NLS-1$
		gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		remove.setLayoutData(gd);
		remove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				// Disposing an item removes it from the tree, so it drops out of the string that
				// getClasspath builds on OK.
				TreeItem[] sel = tree.getSelection();
				if (sel != null) {
					for (int i = 0; i < sel.length; i++) 
						sel[i].dispose();
				}	// if
				tree.redraw();
			}
		});

		return comp;
	}	// createContents

	public boolean isValid() {
		return true;
	}	// isValid

	public boolean performOk() {
		// The element is cast to IProject, so on a property page this expects the element to be a
		// project.
		return performOk((IProject) getElement());
	}	// performOk

	/**
	 * Also callable from a wizard with a project it supplies. Nothing is stored when the tree is
	 * disposed; an empty tree removes the stored classpath.
	 */
	public boolean performOk(IProject project) {
		String cp = getClasspath();
		// Once the dialog has closed, the tree's widgets are gone; getClasspath then yields null,
		// and nothing is written.
		if (project != null && !tree.isDisposed()) {
			// The value is stored under the same "Default" and "obvivex.classpath" names that
			// createContents reads, so the page shows these entries when it is next opened.
			PluginUtilities.setPersistentProperty(project, "Default", "obvivex.classpath", cp); //$NON-NLS-1$ //$NON-NLS-2$
			PluginUtilities.saveProjectOptions(project);
		}	// if
		return true;
	}	// performOk
	
	private String getClasspath() {
		if (tree.isDisposed())
			return null;
		TreeItem[] items = tree.getItems();
		if (items != null && items.length > 0) {
			StringBuffer buf = new StringBuffer();
			// The first entry is appended without a separator, so "a.jar" and "classes" give
			// "a.jar", the separator, then "classes", with nothing leading or trailing.
			buf.append(items[0].getText());
			for (int i = 1; i < items.length; i++) {
				buf.append(File.pathSeparator).append(items[i].getText());
			}	// for
			return buf.toString();
		} else
			return null;
	}	// getClasspath

}
