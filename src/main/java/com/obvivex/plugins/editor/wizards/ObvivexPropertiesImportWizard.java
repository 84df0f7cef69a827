/*
 * Import wizard that installs settings from an external properties file into a project.
 * performFinish loads the file chosen on the shared page, which runs in import mode. It clears the
 * per-file settings, hands the rest to the project's extension nature and saves them. Most
 * failures return false and keep the wizard open. A null load result instead throws
 * InvalidPropertyFileException out of performFinish.
 */
package com.obvivex.plugins.editor.wizards;

import com.obvivex.plugins.editor.ObvivexNatureExt;
import com.obvivex.plugins.editor.util.ProjectSettingList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

public class ObvivexPropertiesImportWizard extends Wizard implements IImportWizard{
	
    
    private IWorkbench		  workbench;
    private IStructuredSelection selection;
    private ObvivexPropertiesImportExportPage page;
    
    /*
     *     (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    public boolean performFinish() {
        
        
        
        // Null when no project was chosen on the page.
        IProject selProject = page.getParentProject();
    	if (selProject == null)
    		return false;
    	
    	ObvivexNatureExt nature = null;
    	try {
    		// getNature throws CoreException for a closed or missing project, which ends in false.
    		nature = (ObvivexNatureExt)selProject.getNature("com.obvivex.plugins.editor.ObvivexEditor.ObvivexNatureExt");
    	} catch (CoreException ex) {
    		return false;				
    	}
    	if(nature==null)return false;
    	
    	String propFileName = page.getPropFileName();
    	
    	File propFile = new File(propFileName);
    	// Checked again at finish, because the file can be removed after the page validated it.
    	if(!propFile.exists())
    		return false;
    	Path path=new Path(".vcoboloptions");
    	IFile optFile=selProject.getFile(path);
    	try {
			// A CoreException here aborts before any settings change.
			nature.checkExists(optFile, path);
		} catch (CoreException ex) {
			return false;
		}
		FileInputStream is=null;
    	try {
    		is=new FileInputStream(propFile);
			ProjectSettingList settings = ObvivexNatureExt.loadOptions(is);
			// A file that does not load leaves the nature's settings unchanged and throws.
			if(settings==null)
    			throw new InvalidPropertyFileException();
			// The file settings are replaced by an empty table before the settings reach the
			// nature.
			settings.setFileSettings(new Hashtable<>());
			// The settings are installed on the nature before saveOptions is called.
			nature.setProjectSettings(settings);
        	nature.saveOptions();
		} catch (IOException e) {
			return false;
		} finally{
			// Closes the input on every path, including the exception paths.
			try{if(is!=null)is.close();}catch(IOException ex){}
		}
    	return true;  	

    }

    /*
     *     (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.workbench = workbench;
        this.selection = selection;
    }

    /*
     *     (non-Javadoc)
     * @see org.eclipse.jface.wizard.Wizard#addPages()
     */
    public void addPages() {
         
        
        
        // true puts the page in import mode: an open dialog and a required existing file.
        page = new ObvivexPropertiesImportExportPage(ObvivexPropertiesImportExportPage.class.getName(), selection, true);
        page.setWizard(this);
        addPage(page);
    }

    /**
     * Returns the workbench.
     * 
     * @return the workbench
     */
    public IWorkbench getWorkbench() {
        return workbench;
    }

    /**
     * Returns the current selection.
     * 
     * @return the current selection
     */
    public IStructuredSelection getSelection() {
        return selection;
    }


}
