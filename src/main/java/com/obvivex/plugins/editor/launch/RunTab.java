/*
 * Builds the Run tab, where the user picks a project, a program and run options. createControl
 * lists the open workspace projects that have the Obvivex nature. Picking one walks that project's
 * source folder and lists every file that has a compiled class recorded. Each listed class name
 * carries its absolute output directory as combo data, and performApply stores it as "outdir".
 * System properties, arguments and the working directory are edited through a RunGroup. All three
 * attributes are written together with the project and program names.
 */
package com.obvivex.plugins.editor.launch;

import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.dialogs.RunGroup;
import com.obvivex.plugins.editor.util.PluginUtilities;

import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class RunTab extends AbstractLaunchConfigurationTab {
    public static final String rcsid = "$Id: RunTab.java,v 1.5 2009/03/09 11:17:22 devuser Exp $";
    
    /**
     * projectCmb holds the nature project names. prognameCmb holds class names, and each name
     * carries its absolute output directory as widget data keyed by that name.
     */
    private Combo projectCmb, prognameCmb;
    Composite control;
    /**
     * After createControl this holds only the open projects with the Obvivex nature, in the combo's
     * order, so combo indexes match array indexes.
     */
    IProject[] projects;
    
    /**
     * Typing in either combo makes the dialog re-run validation and refresh its buttons.
     */
    ModifyListener mlistener = new ModifyListener() {
        public void modifyText(ModifyEvent evt) {
            updateLaunchConfigurationDialog();
        }
    };

    private RunGroup runGroup = new RunGroup();

    
    public void initializeFrom(ILaunchConfiguration config) {
        try {
        	String projName = config.getAttribute("projectname", ""); 
        	int idx;
        	// A name found in the list is selected and its programs are loaded. An unknown name is
        	// only shown as text, and no programs are loaded for it.
        	if ((idx=projectCmb.indexOf(projName))>=0) {
        		projectCmb.select(idx);
        		responseOnAction();
        	}
        	else {
        		projectCmb.setText(projName);
        	}
            // The program is set as text after loading, so it shows even when no listed class
            // matches it.
            prognameCmb.setText(config.getAttribute("progname", "")); 
            // Missing attributes become empty strings, and the group's last argument is passed as
            // null.
            runGroup.init(config.getAttribute("systemprops", ""), //$NON-NLS-1$
            		config.getAttribute("arguments",""), //$NON-NLS-1$
            		config.getAttribute("workdir",""),//$NON-NLS-1$
            		null);
        }
        catch (CoreException e) {
        }
    }

    public String getMessage() {
        return VresourceBundle.getString("run_prog_msg");
    }

    public void createControl(Composite parent) {

        // *** 1
        Composite gr = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        gr.setLayout(gl);
        Label l1 = new Label(gr, SWT.NONE);
        l1.setText(VresourceBundle.getString("project_lbl") 
                + ":"); //$NON-NLS-1$
        projectCmb = new Combo(gr, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        projectCmb.setLayoutData(gd);
        projectCmb.addModifyListener(mlistener);
        // Choosing a project from the list refreshes the dialog and reloads the program list for
        // that project.
        projectCmb.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		updateLaunchConfigurationDialog();
        		responseOnAction();
        	}
        });
        // *** load the open projects having the Obvivex nature
        projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        Vector vect = new Vector();
        String nId = "com.obvivex.plugins.editor.ObvivexEditor.ObvivexNature";
        try {
            for (int i=0; i<projects.length; i++) {
            	// Closed projects are skipped before getNature is queried.
            	if (!projects[i].isOpen()) continue;
                if (projects[i].getNature(nId)!=null) {
                	projectCmb.add(projects[i].getName());
                	vect.addElement(projects[i]);
                }
            }
            int n = vect.size();
            // The array is replaced only when some projects were filtered out. For example, 5
            // workspace projects with 3 matching become a 3-element array in combo order.
            if (n<projects.length) {
				projects = new IProject[n];
				vect.toArray(projects);
            }
		} catch (CoreException e1) {
		}

        // *** 2
        Label l2 = new Label(gr, SWT.NONE);
        l2.setText(VresourceBundle.getString("progname_lbl") 
                + ":"); //$NON-NLS-1$
        prognameCmb = new Combo(gr, SWT.NONE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        prognameCmb.setLayoutData(gd);
        prognameCmb.addModifyListener(mlistener);
        prognameCmb.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		updateLaunchConfigurationDialog();
        	}
        });

        runGroup.setPropertyChangeListener(new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                updateLaunchConfigurationDialog();
            }
        });
        // RunGroup adds its own widgets, receiving both parent and gr, and gr then becomes the
        // tab's control.
        runGroup.createControl(parent, gr);
        control = gr;
    }

    private void responseOnAction() {
    	// Both callers run this right after a list selection, so selIdx indexes projects directly.
    	int selIdx = projectCmb.getSelectionIndex();
    	// The previous project's programs are cleared before the list is reloaded.
    	prognameCmb.removeAll();
    	try {
        	// first try to look the output directory option at project level
			String od = PluginUtilities.getPersistentProperty(projects[selIdx], PluginUtilities.getCurrentSettingMode(projects[selIdx]), "-od=");
    		// The option marker "___obvivex.option.false" means no output directory, same as unset.
    		if (od==null||od.equals("___obvivex.option.false")) {
    			od = "";
			}
    		loadPrognameCombo(projects[selIdx], od);
    	}
		catch (CoreException e) {
		}
    }
    
    private void loadPrognameCombo(IProject project, String od)  throws CoreException {
		// The source directory is read from the project's "Default" settings and resolved to the
		// container where the walk starts.
		String srcDir = PluginUtilities.getPersistentProperty(project, "Default", "sourcedir");
		IContainer sf = PluginUtilities.getSourceFolder(project, srcDir);
		loadPrognameCombo(sf,od);
    }
    
    private void loadPrognameCombo(IContainer sf, String od) throws CoreException {
    	// The tree is walked depth-first: folders and projects recurse with the same fallback
    	// directory, and other resource types are ignored.
    	IResource[] members = sf.members();
    	for (int i=0; i<members.length; i++) {
    		switch (members[i].getType()) {
    			case IResource.FOLDER:
    			case IResource.PROJECT:
    				loadPrognameCombo((IContainer)members[i],od);
    				break;
    			case IResource.FILE:
    				// only files having a compiled class file are listed as programs
    				String className;
    				if ((className=PluginUtilities.getResourcePersistentProperty(members[i], "classFile"))!=null) {
        				// Drops the 6-character ".class" suffix and turns slashes into dots, so
        				// "app/Main.class" becomes "app.Main".
        				className = className.substring(0, className.length()-6).replace('/', '.');	
    				
    					String currMode = PluginUtilities.getCurrentSettingMode(members[i]);
            			String outDir=null;
                		// A file-level "-od=" under the file's own current mode overrides the
                		// project value. A null value or the false marker keeps the project value.
                		if (currMode!=null) {
                			outDir = PluginUtilities.getPersistentProperty(members[i], currMode, "-od=");
                		}
            			if (outDir==null || outDir.equals("___obvivex.option.false")) {
            				outDir = od;
            			}    
    			    	prognameCmb.add(className);
    			    	// The directory is made absolute against the project and attached under
    			    	// the class name. A repeated class name adds a second entry, and its data
    			    	// replaces the first entry's data.
    			    	outDir = PluginUtilities.getAbsolutePath(sf.getProject(), outDir);
        				prognameCmb.setData(className, outDir);
    				}
    				break;
    		}
    	}
    }
    
    
    public Control getControl() {
        return control;
    }


    public void performApply(ILaunchConfigurationWorkingCopy config) {
        if (prognameCmb!=null) {
            
        	config.setAttribute("projectname", projectCmb.getText());
        	// The program is written only when its text is non-empty. outdir is written only when
        	// the text matches a listed class, since typed names carry no data.
        	if (prognameCmb.getText().length()>0) {
        		config.setAttribute("progname", prognameCmb.getText());
        		Object outDir = prognameCmb.getData(prognameCmb.getText());
        		if (outDir!=null) config.setAttribute("outdir", outDir.toString());
        	}
       	    config.setAttribute("systemprops", runGroup.getSystemProperties()); //$NON-NLS-1$
            config.setAttribute("arguments", runGroup.getArguments()); //$NON-NLS-1$
       	    config.setAttribute("workdir", runGroup.getWorkingDirectory()); //$NON-NLS-1$
       	    // The launch creates its process through the factory registered under this id.
       	    config.setAttribute("process_factory_id", "com.obvivex.plugins.processFactory");
        }
    }

    public String getName() {
        return VresourceBundle.getString("run_lbl");
    }

    public void setDefaults(ILaunchConfigurationWorkingCopy config) {
        config.setContainer(null);
    }

   public boolean isValid(ILaunchConfiguration launchConfig) {
        // There is no validation, so an empty project or program name is accepted.
        return true;
    }
    
    public boolean canSave() {
        return true;
    }

}
