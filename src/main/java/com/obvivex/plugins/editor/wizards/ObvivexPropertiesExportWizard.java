/*
 * Export wizard that writes a project's option settings to an external file. performFinish reads
 * the project's .vcoboloptions file through the extension nature and swaps the per-file settings
 * for an empty table. It then saves the result to the path chosen on the shared page, which runs
 * in export mode. Each failure returns false, which keeps the wizard open. init must run before
 * addPages, because the page is built from the stored selection.
 */
package com.obvivex.plugins.editor.wizards;

import com.obvivex.plugins.editor.ObvivexNatureExt;
import com.obvivex.plugins.editor.util.ProjectSettingList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class ObvivexPropertiesExportWizard extends Wizard implements IExportWizard{
	
    
    private IWorkbench		  workbench;
    private IStructuredSelection selection;
    private ObvivexPropertiesImportExportPage page;
    
    /*
     *     (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    @Override
	public boolean performFinish() {
        
        
        
        // Set by the page's tree or its preselection; null means no project was chosen.
        IProject selProject = page.getParentProject();
    	if (selProject == null)
    		return false;
    	
    	ObvivexNatureExt nature = null;
    	try {
    		// The extension nature id differs from the id the page uses to list projects, so a
    		// listed project without this nature ends in false.
    		nature = (ObvivexNatureExt)selProject.getNature("com.obvivex.plugins.editor.ObvivexEditor.ObvivexNatureExt");
    	} catch (CoreException ex) {
    		return false;				
    	}
    	if(nature==null)return false;
    	
    	String propFileName = page.getPropFileName();
    	
    	// The page only requires a non-empty name in export mode; the file need not exist yet.
    	File propFile = new File(propFileName);
    	Path path=new Path(".vcoboloptions");
    	IFile optFile=selProject.getFile(path);
    	try {
			// A CoreException here aborts before the options file is read.
			nature.checkExists(optFile, path);
		} catch (CoreException ex) {
			return false;
		}
    	InputStream contents = null;
    	FileOutputStream out = null;
    	try {
			contents = optFile.getContents();
			
        	ProjectSettingList settings = ObvivexNatureExt.loadOptions(contents);
        	// The loaded file settings are replaced by an empty table before saving.
        	settings.setFileSettings(new Hashtable<>());
        	
        	// Creates the target file, or truncates it if it exists.
        	out=new FileOutputStream(propFile);
        	settings.save(out);
        	
		} catch (CoreException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally{
			// Each stream is closed in its own try, so a failure closing one still lets the other
			// close.
			try{if(contents!=null)contents.close();}catch(IOException ex){}
			try{if(out!=null)out.close();}catch(IOException ex){}
		}
    	return true;  	

    }

    /*
     *     (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // Kept for addPages, which hands the selection to the page to preselect a project.
        this.workbench = workbench;
        this.selection = selection;
    }

    /*
     *     (non-Javadoc)
     * @see org.eclipse.jface.wizard.Wizard#addPages()
     */
    @Override
	public void addPages() {
         
        
        
        // false puts the page in export mode: a save dialog and no existence check on the file.
        page = new ObvivexPropertiesImportExportPage(ObvivexPropertiesImportExportPage.class.getName(), selection, false);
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
