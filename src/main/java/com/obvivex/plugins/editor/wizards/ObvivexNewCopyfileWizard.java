/*
 * Adapts the generic new-file wizard for copy files. It supplies the copy-file page, builds no
 * file settings page, and does no extra work after creation. It also proposes the project's first
 * copy folder, for its current setting mode, as the default target.
 */
package com.obvivex.plugins.editor.wizards;

import com.obvivex.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

public class ObvivexNewCopyfileWizard extends ObvivexNewFileWizard {
    
    protected WizardNewFileCreationPage createMainPage() {
        // An existing main page is returned, so repeated calls share one page instead of building
        // new ones.
        if (mainPage != null) {
            return mainPage;
        }
        return new ObvivexNewCopyfilePage(getSelection());
    }

    protected FileSettingsPage createFileSettingsPage() {
        // Copy files have no file settings page.
        return null;
    }

    /**
     * Nothing runs after creation; the starter text is written by the page's createNewFile.
     */
    protected void fileCreated(IFile file) {
        
    }
    
    protected IContainer getDefaultFolder(IProject project) throws CoreException {
        // The copy folders are looked up for the project's current setting mode. Only the first
        // one is used, and null is returned when the mode has none.
        String mode = PluginUtilities.getCurrentSettingMode(project);
        IContainer[] copyFolders = PluginUtilities.getCopyFolders(project, mode);
        if (copyFolders != null && copyFolders.length > 0) {
            return copyFolders[0];
        }        
        return null;
    }

}
