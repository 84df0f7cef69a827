/*
 * Toolbar form of the mode action. A plain click runs the dialog, and the pulldown lists the
 * selected project's modes as radio items. The tool-bar menu and the popup menu are rebuilt on
 * each getMenu call, and refilled when the selection changes or when a mode is added to or removed
 * from the selected project. The delegate registers as a setting-mode listener on construction and
 * unregisters in dispose.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.util.PluginUtilities;
import com.obvivex.plugins.editor.util.SettingModeListener;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

public class ChangeModeWindowActionDelegate extends ChangeModeAction
		implements IWorkbenchWindowActionDelegate,
		IWorkbenchWindowPulldownDelegate2, SettingModeListener {

	public ChangeModeWindowActionDelegate() {
		super();
		// Paired with the removeSettingModeListener call in dispose.
		PluginUtilities.addSettingModeListener(this);
	}

	public void dispose() {
		if (toolMenu != null && !toolMenu.isDisposed()) {
			toolMenu.dispose();
		}
		if (popupMenu != null && !popupMenu.isDisposed()) {
			popupMenu.dispose();
		}
		PluginUtilities.removeSettingModeListener(this);
	}

	public void init(IWorkbenchWindow window) {
		setShell(window.getShell());
	}

	private Menu toolMenu;

	public Menu getMenu(Control parent) {
		// The previous menu is disposed before it is replaced, so each getMenu call leaves at most
		// one live tool-bar menu.
		if (toolMenu != null && !toolMenu.isDisposed()) {
			toolMenu.dispose();
		}
		toolMenu = new Menu(parent);
		fillMenu(toolMenu);
		return toolMenu;
	}

	private void fillMenu(Menu menu) {
		// Existing items are disposed first, so refilling a menu that is already shown does not
		// add the modes twice.
		MenuItem[] items = menu.getItems();
		for (int i=0; i<items.length; i++){
			items[i].dispose();
		}
		final IProject project = getSelectedProject();
		if (project != null) {
			String[] modes = PluginUtilities.getSettingModes(project);
			String currentMode = PluginUtilities.getCurrentSettingMode(project);

			for (int i = 0; i < modes.length; i++) {
				// "Default" is never offered in the pulldown. Picking an item sets the current mode
				// and saves the project options, as ChangeModeAction.run does.
				if (!modes[i].equals("Default")) {
					MenuItem item = new MenuItem(menu, SWT.RADIO);
					final String modeName = modes[i];
					item.setText(modeName);
					item.setSelection(modeName.equals(currentMode));
					item.addSelectionListener(new SelectionAdapter() {

						public void widgetSelected(SelectionEvent e) {
							// An SWT radio group fires a selection event on the item losing its
							// check as well as on the one gaining it; only the newly checked item
							// changes the mode.
							if (!((MenuItem) e.widget).getSelection()) {
								return;
							}
							PluginUtilities.setCurrentSettingMode(modeName,
									project);
							PluginUtilities.saveProjectOptions(project);
						}
					});
				}
			}
		}
	}

	private Menu popupMenu;

	public Menu getMenu(Menu parent) {
		if (popupMenu != null && !popupMenu.isDisposed()) {
			popupMenu.dispose();
		}
		popupMenu = new Menu(parent);
		fillMenu(popupMenu);
		return popupMenu;
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// super runs first so that updateMenus rebuilds the menus for the newly resolved project.
		super.selectionChanged(action, selection);
		updateMenus();
	}

	private void updateMenus() {
		if (toolMenu != null && !toolMenu.isDisposed()) {
			fillMenu(toolMenu);
		}
		if (popupMenu != null && !popupMenu.isDisposed()) {
			fillMenu(popupMenu);
		}
	}

	public void settingModeAdded(String addedMode, IResource resource) {
		// A reference comparison: only events for the very project object now selected refresh the
		// menus.
		if (resource == getSelectedProject()) {
			updateMenus();
		}
	}

	public void settingModeRemoved(String removedMode, IResource resource) {
		if (resource == getSelectedProject()) {
			updateMenus();
		}
	}
}
