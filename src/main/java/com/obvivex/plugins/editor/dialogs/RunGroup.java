/*
 * Builds and backs a three-field panel for system properties, program arguments and a working
 * directory, keeping each field's text mirrored in a string field that the getters read. Values
 * come in through init, which may run before or after createControl; once the widgets exist, init
 * pushes the strings into them with notification suppressed. Text typed into a field updates the
 * matching string, sets the modified flag and reports a PropertyChangeEvent to the single
 * registered listener. The project must be passed to init before createControl runs for the browse
 * button to appear.
 */
package com.obvivex.plugins.editor.dialogs;

import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.veryant.commons.editor.dialogs.FolderSelectionDialog;
import com.veryant.commons.editor.dialogs.FolderSelectionTypeDialog;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RunGroup {

	private Text propsTxt;
	private Text argsTxt;
	private Text workdirTxt;
	private String systemProperties = "";
	private String arguments = "";
	private String workdir = "";
	private Control control;
	private Button browse;
	/**
	 * Set by any edit made while the listeners are enabled and by the three setters; cleared at
	 * the end of init.
	 */
	private boolean modified;

	/**
	 * Guards the modify listeners so that setText calls made by initData can be kept from counting
	 * as user edits.
	 */
	private boolean listenersEnabled = true;

	private IProject project;
	private IPropertyChangeListener propertyChangeListener;

	public static final String SYSTEM_PROPERTIES_PROPERTY = "systemProperties";
	public static final String ARGUMENTS_PROPERTY = "arguments";
	public static final String WORKING_DIRECTORY_PROPERTY = "workingDirectory";

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public void setPropertyChangeListener(IPropertyChangeListener propertyChangeListener) {
		this.propertyChangeListener = propertyChangeListener;
	}

	public void init(String systemProperties, String arguments, String workdir, IProject prj) {
		init(systemProperties, arguments, workdir, prj, false);
	}

	/**
	 * Null inputs become empty strings because SWT Text.setText rejects null. With notifyChange
	 * false, refilling the widgets fires no events; with true, each changed field fires its
	 * property event. In both cases modified is reset to false afterwards and the listeners are
	 * re-enabled on exit.
	 */
	public void init(String systemProperties, String arguments, String workdir, IProject prj, boolean notifyChange) {
		listenersEnabled = notifyChange;

		project = prj;

		this.systemProperties = systemProperties;
		if (this.systemProperties == null)
			this.systemProperties = "";
		this.arguments = arguments;
		if (this.arguments == null)
			this.arguments = "";
		this.workdir = workdir;
		if (this.workdir == null)
			this.workdir = "";

		// control is set only once createControl has run, so before that the values are just
		// stored for createControl's own initData call.
		if (control != null) {
			initData();
		}

		modified = false;
		listenersEnabled = true;
	}

	/**
	 * When group is null, a new two-column composite is made under parent. Otherwise rows are
	 * added to the caller's group, whose layout should give one column to the labels and one to
	 * the fields.
	 */
	public Control createControl(Composite parent, Composite group) {

		if (group == null) {
			group = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			group.setLayout(layout);
		}
		Label label = new Label(group, SWT.NONE);
		label.setText(VresourceBundle.getString("system_prop_lbl") + ":");

		propsTxt = new Text(group, SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		propsTxt.setLayoutData(gridData);

		label = new Label(group, SWT.NONE);
		label.setText(VresourceBundle.getString("arguments_lbl") + ":");

		argsTxt = new Text(group, SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		argsTxt.setLayoutData(gridData);

		label = new Label(group, SWT.NONE);
		label.setText(VresourceBundle.getString("workdir_lbl") + ":");

		Composite cmp = new Composite(group, SWT.NONE);
		cmp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout();
		// The inner row gets a second column only for the browse button, which exists only when a
		// project was set before this call.
		if (project != null) {
			layout.numColumns = 2;
		}
		cmp.setLayout(layout);

		workdirTxt = new Text(cmp, SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		workdirTxt.setLayoutData(gridData);

		if (project != null) {
			browse = new Button(cmp, SWT.PUSH);
			browse.setText(VresourceBundle.getString("browse_lbl"));

			browse.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent evt) {
					String dir;
					FolderSelectionTypeDialog folderTypeDialog = new FolderSelectionTypeDialog(browse.getShell(),
							"Select Folder", project);
					folderTypeDialog.open();

					// A return value of 1 picks a folder inside the project; any other value falls
					// back to the native file-system directory chooser.
					if (folderTypeDialog.getReturnValue() == 1) {
						FolderSelectionDialog folderDialog = new FolderSelectionDialog(browse.getShell(), VresourceBundle
								.getString("select_fld_title"), VresourceBundle.getString("select_folder_desc"), false,
								project);

						// A failure to set the input is only logged, and the dialog still opens.
						try {
							folderDialog.setInput(project);
						} catch (Exception ex) {
							PluginUtilities.log(ex);
						}
						folderDialog.open();

						IStructuredSelection selection = folderDialog.getSelection();

						if (selection == null || selection.isEmpty()) {
							dir = null;
						} else {
							IContainer dirContainer = (IContainer) selection.getFirstElement();
							// Drops the project segment so the path is project-relative; for
							// example /demo/bin/out becomes bin/out, written with the OS
							// separator.
							dir = dirContainer.getFullPath().removeFirstSegments(1).toOSString();
						}
					} else {
						DirectoryDialog directoryDialog = new DirectoryDialog(browse.getShell());
						dir = directoryDialog.open();
					}

					// A cancelled dialog yields null and leaves the field unchanged. Otherwise
					// setText triggers the modify listener, which stores the value and notifies.
					if (dir != null) {
						workdirTxt.setText(dir);
					}
				}
			});
		}

		// The fields are filled before the listeners are attached, so this first fill raises no
		// events.
		initData();

		addListeners();

		// Recorded last; init uses it to tell whether the widgets exist.
		control = group;
		return group;

	}

	private void initData() {
		propsTxt.setText(systemProperties);
		argsTxt.setText(arguments);
		workdirTxt.setText(workdir);
	}

	private void addListeners() {

		propsTxt.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				if (!listenersEnabled)
					return;

				systemProperties = propsTxt.getText();
				modified = true;

				// The event passes null as the old value and the current text as the new value.
				if (propertyChangeListener != null) {
					propertyChangeListener.propertyChange(new PropertyChangeEvent(RunGroup.this,
							SYSTEM_PROPERTIES_PROPERTY, null, systemProperties));
				}
			}
		});

		argsTxt.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				if (!listenersEnabled)
					return;

				arguments = argsTxt.getText();
				modified = true;

				if (propertyChangeListener != null) {
					propertyChangeListener.propertyChange(new PropertyChangeEvent(RunGroup.this, ARGUMENTS_PROPERTY,
							null, arguments));
				}
			}
		});

		workdirTxt.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				if (!listenersEnabled)
					return;

				workdir = workdirTxt.getText();
				modified = true;

				if (propertyChangeListener != null) {
					propertyChangeListener.propertyChange(new PropertyChangeEvent(RunGroup.this,
							WORKING_DIRECTORY_PROPERTY, null, workdir));
				}
			}
		});
	}

	public String getSystemProperties() {
		return systemProperties;
	}

	public String getArguments() {
		return arguments;
	}

	public String getWorkingDirectory() {
		return workdir;
	}

	/**
	 * Goes through init with notification off, so no property event fires; modified is forced to
	 * true after init has cleared it.
	 */
	public void setSystemProperties(String sysProp) {
		init(sysProp, arguments, workdir, project);
		modified = true;
	}

	/**
	 * Follows the same pattern as setSystemProperties: no event fires, and modified is set to
	 * true.
	 */
	public void setArguments(String args) {
		init(systemProperties, args, workdir, project);
		modified = true;
	}

	public void setWorkingDirectory(String wd) {
		init(systemProperties, arguments, wd, project);
		modified = true;
	}
}
