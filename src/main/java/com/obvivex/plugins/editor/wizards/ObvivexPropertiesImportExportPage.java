/*
 * Single wizard page shared by the import and export wizards. It lists open workspace projects
 * that have the plugin's nature in a tree, lets the user pick one and name a properties file by
 * typing or browsing, and exposes both choices through getParentProject and getPropFileName. The
 * Import flag switches the label text, the file dialog mode and whether the file must already
 * exist. Each text edit, browse and tree pick re-runs validatePage, which sets the error message
 * and the completion state.
 */
package com.obvivex.plugins.editor.wizards;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ObvivexPropertiesImportExportPage extends WizardPage{
    
    private IStructuredSelection selection;
    private String propFileName;
    private Tree tree;
    private Text propFileNameTxt;
    private Button browseBtn;
    /**
     * Becomes true in createControl once at least one project is listed; while false, the page
     * never validates.
     */
    private boolean existsProjects=false;
    /**
     * Null until the user picks a tree item or the selection preselects a listed project.
     */
    protected IProject parentProject;
    /**
     * true for import, false for export; fixed at construction.
     */
    private boolean Import;
    
    public ObvivexPropertiesImportExportPage(String pageName, IStructuredSelection selection,boolean Import) {
        // No title image is given.
        super(pageName, "obviVex Project Preferences", null); //$NON-NLS-1$
        this.selection = selection;
        this.Import=Import;
    }    
    

    

    public IProject getParentProject() {
    	return parentProject;
	}


	public String getPropFileName(){
    	return propFileName;
    }

	/**
	 * Checks run in order: projects exist, then project chosen, then file name. With projects
	 * listed but none chosen, only the project message shows.
	 */
	private boolean validatePage() {
		if(!existsProjects)
        {	
			setPageInvalid(VresourceBundle.getString("no_projects_msg")); 
            return false;
        }		
		
		// The && short-circuits, so propFileName is re-read from the text field only once a
		// project is chosen; until then getPropFileName can return null or an older value.
		boolean valid=validateParent() && validatePropFileName();
		if(valid)setPageValid();
		return valid;
	}
		
	private boolean validatePropFileName() {
		propFileName = propFileNameTxt.getText();
		// An empty name is invalid in both modes.
		if (propFileName.length() == 0) {	
			setPageInvalid(VresourceBundle.getString("sel_propfile_lbl"));
			return false;
		}
		// Only import needs an existing file; export may name a new path.
		if(Import){
			File f=new File(propFileName);
			if(!f.exists()){
				setPageInvalid("File '"+propFileNameTxt.getText()+"' "+VresourceBundle.getString("not_exist_msg")); 
				return false;
			}
		}
		
		return true;
	}
	
	
    /**
     * Marks the page as valid.
     */
    protected void setPageValid() {
    	setErrorMessage(null);
        setMessage(null);
        setPageComplete(true);
    }

    /**
     * Sets the page in error mode
     */
    protected void setPageInvalid(String errmsg) {
    	setErrorMessage(errmsg);
        setMessage(null);
        setPageComplete(false);
    }
    
    /**
     * Validates the selected project.
     */
    private boolean validateParent() {
    	if (parentProject == null)
    	{
    		setPageInvalid(VresourceBundle.getString("select_parent_prj_msg")); 
            return false;
    	}
    	return true;
    }
    
    
    /*
     *     (non-Javadoc)
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        setControl(composite);
        
        GridLayout layout = new GridLayout();
        // Three columns hold the file label, the text field and the browse button; the top label
        // and the tree span all three.
        layout.numColumns = 3;
        composite.setLayout(layout);
       


        Label lbl = new Label(composite, SWT.NONE);
        if (Import)
        	lbl.setText(VresourceBundle.getString("sel_dst_prj_lbl"));
        else
        	lbl.setText(VresourceBundle.getString("sel_src_prj_lbl")); 
        GridData gridData = new GridData();
        gridData.horizontalSpan = 3;
        lbl.setLayoutData(gridData);
        
        tree = new Tree(composite, SWT.BORDER);
        gridData = new GridData(GridData.FILL_BOTH);
        gridData.horizontalSpan = 3;
        // Gives the project list a minimum height of 80 pixels.
        gridData.heightHint = 80;
        tree.setLayoutData(gridData);

        Label propFileLbl = new Label(composite, SWT.NONE);
        propFileLbl.setText(VresourceBundle.getString("propfile_lbl")+":"); 

        propFileNameTxt = new Text(composite, SWT.BORDER);
        

		
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IProject[] projects = root.getProjects();
        gridData = new GridData(GridData.FILL_HORIZONTAL);
		propFileNameTxt.setLayoutData(gridData);
		// Re-validates on every keystroke, which also refreshes propFileName when a project is
		// chosen.
		propFileNameTxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});

        browseBtn = new Button(composite, SWT.PUSH);
        browseBtn.setText(VresourceBundle.getString("browse_lbl")); 
        browseBtn.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				// An open dialog for import and a save dialog for export.
				FileDialog fd=new FileDialog(getShell(),Import?SWT.OPEN:SWT.SAVE);
				// Offers the options extension first, with all files as the alternative.
				fd.setFilterExtensions(new String[]{"*.vcoboloptions","*.*"});				
				String filename=fd.open();
				// A cancelled dialog returns null and leaves the field unchanged.
				if(filename!=null){
					propFileNameTxt.setText(filename);
					validatePage();
				}
			}
        });


        
        
        if(projects!=null)
          for(int i=0;i<projects.length;i++)
          {
        	  // A project is listed only if it is open and has the nature; closed projects are
        	  // skipped before getNature is called.
        	  if(projects[i].isOpen())
        	  if(isObvivexProject(projects[i]))
        	  {
        		  existsProjects=true;
        		  TreeItem item = new TreeItem(tree, SWT.NONE);

        		  item.setImage(ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/prj.gif")); 
        		  item.setText(projects[i].getName());
        		  // The project is stored on the item so the selection listener can read it back.
        		  item.setData(projects[i]);
        	  }
          }
          
          tree.addSelectionListener(new SelectionAdapter(){
        	  public void widgetSelected(SelectionEvent e)
        	  {
        		  TreeItem selItem = (TreeItem)e.item;
        		  // Casts the item's data, which every item received when it was created.
        		  parentProject=(IProject)selItem.getData();
        		  validatePage();
        	  }
        	  });
          
          // Preselects the project of the first selected element when that element is an
          // IResource.
          if(!selection.isEmpty() && selection.getFirstElement() instanceof IResource){
        	  // Items are matched by project name; if the project is closed or lacks the nature,
        	  // nothing matches and parentProject stays null.
        	  IProject selPrj=((IResource)selection.getFirstElement()).getProject();
        	  TreeItem items[]=tree.getItems();
        	  for(int i=0;i<items.length;++i){
        		  if(items[i].getText().equals(selPrj.getName())){
        			  tree.setSelection(items[i]);
        			  parentProject=selPrj;
        		  }
        	  }
          }
          
          // The text field is still empty at this point, so with projects listed the page starts
          // incomplete, asking for a project or a file name.
          validatePage();
          

	}

    private boolean isObvivexProject(IProject project)
    {
		try{
       	    // Any exception, such as CoreException for a missing project, counts as not a plugin
       	    // project.
       	    if (project.getNature("com.obvivex.plugins.editor.ObvivexEditor.ObvivexNature") != null) {
                return true;
            }
        } catch (Exception ex) {
        }
    	return false;
    }
}
