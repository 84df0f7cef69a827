/*
 * Builds a wizard page that links files from a directory on disk into a workspace project or
 * folder. The destination tree lists open projects with the plugin's nature and their subfolders,
 * loaded lazily; choosing one sets parentFolder. A directory typed or browsed in the source field
 * fills a lazy directory tree, and selecting a directory lists its files in a check tree. A type
 * filter ticks matching files, and F2 renames an item to change its link name. After every tick or
 * rename, setFiles rebuilds the parallel fileNames and files arrays, which createFiles later
 * links, asking through canCreate before replacing existing files.
 */
package com.obvivex.plugins.editor.wizards;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IFileEditorMapping;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * State shared by the trees and the link step: parentFolder is the target container, and
 * fileNames[i] is the link name for the source file files[i].
 */
public class NewLinkedFilesPage extends WizardPage {

	/**
	 * Set by init; createControl reads it to preselect a destination, so init must run before
	 * createControl for that to happen.
	 */
	private IStructuredSelection selection;
	private IWorkbench workbench;
	
	/**
	 * Virtual tree of subdirectories; each item keeps its File under "file" and its subdirectory
	 * array under "children".
	 */
	private Tree dirTree;
	
	/**
	 * Created anew by every loadDirTree call; its children are read from its "children" data.
	 */
	private TreeItem dirTreeRootItem;
	
	/**
	 * Check tree of the regular files in the selected directory; an item's plain data is its
	 * source File and its text is the link name, which renaming can change.
	 */
	private Tree fileTree;
	
	/**
	 * Virtual tree of destinations; each item keeps its project or folder under "folder" and its
	 * subfolder array under "children".
	 */
	private Tree destTree;
	
	/**
	 * Item that F2 opens for renaming; set by the file tree's selection listener.
	 */
	private TreeItem lastFileItem;
	
	/**
	 * Lets the directory selection listener skip reloading the file list when the same item is
	 * selected again.
	 */
	private TreeItem lastDirItem;
	
	/**
	 * Single editor shared by every rename; activateEditor attaches a new text box to it each
	 * time.
	 */
	private TreeEditor fileTreeEditor;
	
	private Button selectAll;
	
	private Button deselectAll;
	
	private Button filterTypes;
	
	private Text fromDir;
	
	/**
	 * Null until a destination is picked or preselected, and validateParent fails while it is
	 * null.
	 */
	protected IContainer parentFolder;
	
	/**
	 * Null when no file is ticked; otherwise the same length as files, in file-tree order.
	 */
	protected String[] fileNames;
	
	protected File[] files;
	
	/**
	 * These four values are the button indexes in openMessageDialog (Yes, Yes to all, No, No to
	 * all), so the dialog's result can be stored in overwriteCode as it is.
	 */
	private static final int YES = 0;

	private static final int YES_ALL = 1;

	private static final int NO = 2;

	private static final int NO_ALL = 3;
	
	/**
	 * Lists every extension known to the workbench editor registry as a checkbox, plus a free-text
	 * field; on OK it leaves its choices in extensions and otherExtensions for the page to copy.
	 */
	private class FilterTypesDialog extends Dialog {
		
		private Tree tree;
		
		private Text otherTxt;
		
		/**
		 * Ticked extensions without the "*." prefix; null until OK is pressed.
		 */
		protected String[] extensions = null;
		
		/**
		 * Free text exactly as typed; selectFiles splits it on commas.
		 */
		protected String otherExtensions = null;
		
		/**
		 * Maps an extension to its tree item, both to avoid a second item for the same extension
		 * and to restore earlier ticks.
		 */
		private Map extMap = new HashMap();
		
		protected FilterTypesDialog(Shell parentShell) {
			super(parentShell);
		}
		
		protected void configureShell(Shell newShell) {
	        super.configureShell(newShell);
	        newShell.setText(VresourceBundle.getString("select_types_lbl"));
		}
		
	    protected Control createDialogArea(Composite parent) {
	        Composite composite = (Composite) super.createDialogArea(parent);

	        GridLayout gl = new GridLayout();
	        composite.setLayout(gl);
	        
	        Label lbl = new Label(composite, SWT.NONE);
	        lbl.setText(VresourceBundle.getString("filter_types_desc_lbl"));
	        
	        tree = new Tree(composite, SWT.CHECK | SWT.BORDER);
	        GridData gd = new GridData(GridData.FILL_BOTH);
	        gd.widthHint = 200;
	        gd.heightHint = 250;
	        tree.setLayoutData(gd);
	        
	        Composite buttons = new Composite(composite, SWT.NONE);
	        gl = new GridLayout();
	        gl.numColumns = 2;
	        buttons.setLayout(gl);
	        buttons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	        
	        Button selAll = new Button(buttons, SWT.PUSH);
	        selAll.setText(VresourceBundle.getString("select_all_lbl"));
	        selAll.addSelectionListener(new SelectionAdapter() {
	         	public void widgetSelected(SelectionEvent e) {
	         		TreeItem []items = tree.getItems();
	         		for (int i = 0; i < items.length; i++) {
	         			items[i].setChecked(true);
	         		}
	         	}
	        });
	        
	        Button deselAll = new Button(buttons, SWT.PUSH);
	        deselAll.setText(VresourceBundle.getString("deselect_all_lbl"));
	        deselAll.addSelectionListener(new SelectionAdapter() {
	         	public void widgetSelected(SelectionEvent e) {
	         		TreeItem []items = tree.getItems();
	         		for (int i = 0; i < items.length; i++) {
	         			items[i].setChecked(false);
	         		}
	         	}
	        });
	        
	        Composite others = new Composite(composite, SWT.NONE);
	        gl = new GridLayout();
	        others.setLayout(gl);
	        others.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	        
	        lbl = new Label(others, SWT.NONE);
	        lbl.setText(VresourceBundle.getString("other_ext_lbl") + ":");
	        otherTxt = new Text(others, SWT.BORDER);
	        otherTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	        otherTxt.setToolTipText(VresourceBundle.getString("other_ext_desc_lbl"));
	        	        
	        IEditorRegistry registry = PlatformUI.getWorkbench().getEditorRegistry();
	        IFileEditorMapping []mappings = registry.getFileEditorMappings();
	        for (int i = 0; i < mappings.length; i++) {
	        	String ext = mappings[i].getExtension();
	          	// Several editor mappings can share one extension; only the first creates an item.
	          	if (!extMap.containsKey(ext)) {
	          		TreeItem item = new TreeItem(tree, SWT.NONE);
	          		extMap.put(ext, item);
	          		item.setText("*." + ext);
		        	item.setImage(ObvivexEditorPlugin.getDefault().getImageProvider().getEditorReferenceImage(mappings[i].getImageDescriptor(), mappings[i].getExtension()));
	          	}
	        }
	        		
			// Reads the page's last choice so reopening the dialog shows the previous ticks; saved
			// extensions with no registry item are skipped.
			if (lastExtensions != null) {
				for (int i = 0; i < lastExtensions.length; i++) {
					TreeItem item = (TreeItem)extMap.get(lastExtensions[i]);
					if (item != null) {
						item.setChecked(true);
					}
				}
			}
			
			if (lastOtherExtensions != null) {
				otherTxt.setText(lastOtherExtensions);
			}
	        
	        return composite;
	    }
	    
	    /**
	     * Collects the ticked items in tree order before the dialog closes, because the widgets
	     * are disposed after super.okPressed.
	     */
	    protected void okPressed() {
        	ArrayList result = new ArrayList();
     		TreeItem []items = tree.getItems();
     		for (int i = 0; i < items.length; i++) {
     			if (items[i].getChecked()) {
     				// Strips the "*." that item text starts with, so "*.cbl" becomes "cbl", the
     				// form selectFiles compares against.
     				result.add(items[i].getText().substring(2));
     			}
     		}
     		extensions = new String[result.size()];
     		result.toArray(extensions);
     		otherExtensions = otherTxt.getText();
        	super.okPressed();
	    }
	}
	
	/**
	 * False when no open project has the nature; validatePage then reports the page invalid
	 * whatever else is chosen.
	 */
	private boolean existsProjects = false;
	
	/**
	 * Remembers the last overwrite answer: YES or NO means the next existing file asks again,
	 * while YES_ALL or NO_ALL answers every later conflict without asking. Starting at NO makes
	 * the first conflict ask.
	 */
	private int overwriteCode = NO;
	
	/**
	 * Last filter choices, kept across dialog openings and reapplied by selectFiles each time a
	 * directory's files are listed.
	 */
	private String []lastExtensions;

	private String lastOtherExtensions;
	
	/**
	 * Keeps only directories; used to fill the directory tree.
	 */
	private FileFilter filter = new FileFilter() { 
                    public boolean accept(File pathname) { 
						return pathname.isDirectory(); 
					} 
                };
	
	/**
	 * Constructor for NewLinkedFilesPage
	 */
	public NewLinkedFilesPage(String pageName) {
		super(pageName);
	}

	/**
	 * Constructor for NewLinkedFilesPage.
	 * @param pageName
	 */
	public NewLinkedFilesPage(String pageName,
		String title,
		ImageDescriptor titleImage) {

		super(pageName, title, titleImage);
	}
	
	/**
	 * Reads the last source directory from the plugin preference store; loadDirTree writes it
	 * whenever a directory loads.
	 */
	protected String getLastLinkDirectory() {
   		return ObvivexEditorPlugin.getDefault().getPreferenceStore().getString("obvivex.LinkDirectory");
	}
	
	protected void setLastLinkDirectory(String dir) {
    	ObvivexEditorPlugin.getDefault().getPreferenceStore().setValue("obvivex.LinkDirectory", dir);
	}
		
    /**
     * Returns the current workbench.
     */
    public IWorkbench getWorkbench() {
        return this.workbench;
    }

    /**
     * Returns the current selection.
     */
    public IStructuredSelection getSelection() {
        return this.selection;
    }
    
    /**
     * True only when the nature lookup returns a descriptor; any exception from the lookup counts
     * as not having the nature.
     */
    private boolean isIscobolProject(IProject project) {
		try {
	    	if (project.getNature("com.obvivex.plugins.editor.ObvivexEditor.ObvivexNature") != null) {
	    		return true;
	    	}else {
	    		return false;
	    	}
		}catch(Exception ex) {
			return false;
		} 
    }
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		// Builds three areas in a three-column grid: the destination tree, the source directory
		// field with its browse button, and a panel with the directory and file trees side by
		// side, then restores the earlier selection and directory.
		Composite composite = new Composite(parent, SWT.NONE);
	    setControl(composite);

		GridLayout gl = new GridLayout();
	    gl.numColumns = 3;
	    composite.setLayout(gl);
	    
	    Label lbl = new Label(composite, SWT.NONE);
	    lbl.setText(VresourceBundle.getString("select_dest_folder_lbl"));
	    GridData gd = new GridData();
	    gd.horizontalSpan = 3;
	    lbl.setLayoutData(gd);
	
		// VIRTUAL means items are created empty and filled by the SetData listener only when
		// shown.
		destTree = new Tree(composite, SWT.VIRTUAL | SWT.BORDER);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 3;
		gd.heightHint = 180;
		
		destTree.setLayoutData(gd);
		
		final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot(); 
		// Only open projects with the nature are listed; the virtual items are filled from them.
		ArrayList cobolProjects = new ArrayList();
		IProject []allProjects = root.getProjects();
		for (int i = 0; i < allProjects.length; i++) {
			if (allProjects[i].isOpen() && isIscobolProject(allProjects[i])) {
				cobolProjects.add(allProjects[i]);
			}
		}
		final IProject []projects = (IProject [])cobolProjects.toArray(new IProject[cobolProjects.size()]);
		
		// Fills one item on demand: a top-level item takes the project at its index, a deeper item
		// takes the folder at its index in its parent's "children" array. It then stores that
		// container's subfolders as the item's own "children" and sets the item count so those
		// load lazily too. If listing members fails, the item keeps its name but gets no children.
		destTree.addListener(SWT.SetData, new Listener() {
		    public void handleEvent(Event event) {
		    	TreeItem item = (TreeItem)event.item;
		        TreeItem parentItem = item.getParentItem();
		    	if (parentItem != null) {
		    		IFolder []folders = (IFolder [])parentItem.getData("children");
		    		// The index matches the array because the parent's item count was set from
		    		// that array's length.
		    		int idx = parentItem.indexOf(item);
		    		item.setText(folders[idx].getName());
		    		item.setImage(ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/folder.gif"));
		    		item.setData("folder", folders[idx]);
		    		IResource []members;
					try {
						members = folders[idx].members();
						ArrayList al = new ArrayList();
						for (int i = 0; i < members.length; i++) {
							if (members[i] instanceof IFolder) {
								al.add(members[i]);
							}
						}
						folders = new IFolder[al.size()];
						al.toArray(folders);
			    		item.setData("children", folders);
			    		// Item count drives the expand arrow; for example, three subfolders give
			    		// three empty virtual children, filled only when expanded.
			    		item.setItemCount(folders.length);
			    		return;
					} catch (CoreException e) {
					}
		    	}else {
		    		// A top-level index is mapped to the listed projects.
		    		int idx = destTree.indexOf(item);
		    		item.setText(projects[idx].getName());
		    		item.setImage(ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/prj.gif"));
		    		item.setData("folder", projects[idx]);
		    		IResource []members;
					try {
						members = projects[idx].members();
						ArrayList al = new ArrayList();
						for (int i = 0; i < members.length; i++) {
							if (members[i] instanceof IFolder) {
								al.add(members[i]);
							}
						}
						IFolder []folders = new IFolder[al.size()];
						al.toArray(folders);
			    		item.setData("children", folders);
			    		item.setItemCount(folders.length);
			    		return;
					} catch (CoreException e) {
					}
		    	}
		    }
		});
		
		// Creates one top-level item per listed project and starts the lazy loading.
		destTree.setItemCount(projects.length);
		existsProjects = projects.length > 0;
		
		destTree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TreeItem selItem = (TreeItem)e.item;
				// Every item, project or folder, keeps its container under "folder".
				parentFolder = (IContainer)selItem.getData("folder");
				validatePage();
			}
		});
	    
	    lbl = new Label(composite, SWT.NONE);
	    lbl.setText(VresourceBundle.getString("from_dir_lbl"));
	    fromDir = new Text(composite, SWT.BORDER);
	    
	    // DefaultSelection fires when Enter is pressed in the field, loading the typed directory.
	    fromDir.addListener(SWT.DefaultSelection, new Listener() {
	    	public void handleEvent(Event e) {
	    		String dirname = fromDir.getText();
	    		loadDirTree(dirname);
	    	}
	    });
	    // Cancelling the Return traversal keeps Enter inside the field instead of pressing the
	    // wizard's default button, while the DefaultSelection listener still loads the directory.
	    fromDir.addTraverseListener(new TraverseListener() {
	    	public void keyTraversed(TraverseEvent e) {
	    		if (e.detail == SWT.TRAVERSE_RETURN) {
	    			e.doit = false;
	    			e.detail = SWT.TRAVERSE_NONE;
	    		}
	    	}
	    });
	    gd = new GridData(GridData.FILL_HORIZONTAL);
	    fromDir.setLayoutData(gd);
	    
	    Button browse = new Button(composite, SWT.PUSH);
	    browse.setText(VresourceBundle.getString("browse_lbl"));
	    browse.addSelectionListener(new SelectionAdapter() {
	    	public void widgetSelected(SelectionEvent e) {
	    		DirectoryDialog dd = new DirectoryDialog(getShell(), SWT.NONE);
	    		dd.setText(getTitle());
	    		// Null means the dialog was cancelled; the field and trees stay unchanged.
	    		String dirname = dd.open();
	    		if (dirname != null) {
	    			fromDir.setText(dirname);
	    			loadDirTree(dirname);
	    		}
	    	}
	    });
	    
	    Composite treePanel = new Composite(composite, SWT.NONE);
	    gd = new GridData(GridData.FILL_BOTH);
	    gd.horizontalSpan = 3;
	    treePanel.setLayoutData(gd);
	    gl = new GridLayout();
	    gl.numColumns = 2;
	    treePanel.setLayout(gl);
	        
	    // An empty label fills the first column so the help text sits above the file tree in the
	    // second column.
	    lbl = new Label(treePanel, SWT.NONE);
	    lbl = new Label(treePanel, SWT.NONE);
	    lbl.setText("(" + VresourceBundle.getString("rename_help_msg") + ")");
        gd = new GridData();
        gd.horizontalIndent = 10;
    	lbl.setLayoutData(gd);
	    dirTree = new Tree(treePanel, SWT.SINGLE | SWT.BORDER | SWT.VIRTUAL);
		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 250;
		gd.widthHint = 300;
		dirTree.setLayoutData(gd);
		
		// Items below the root read their File from the parent item's "children" array at their
		// own index, then list their subdirectories as their own children; listFiles returns null
		// for an unreadable directory, which leaves the item without children.
		dirTree.addListener(SWT.SetData, new Listener() {
		    public void handleEvent(Event event) {
		    	TreeItem item = (TreeItem)event.item;
		        TreeItem parentItem = item.getParentItem();
		        File []parentDirs;
		        int idx;
		        if (parentItem == dirTreeRootItem) {
		        	parentDirs = (File[])dirTreeRootItem.getData("children");
		        	idx = dirTreeRootItem.indexOf(item);
		        }else {
		        	parentDirs = (File[])parentItem.getData("children");
		        	idx = parentItem.indexOf(item);
		        }
	    		item.setText(parentDirs[idx].getName());
	    		item.setImage(ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/folder.gif"));
	    		item.setData("file", parentDirs[idx]);
		        File []dirs = parentDirs[idx].listFiles(filter);
		        if (dirs != null && dirs.length > 0) {
		    		item.setData("children", dirs);
		    		item.setItemCount(dirs.length);
		        }
		    }
		});
		
		dirTree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The tree is SWT.SINGLE, so the first entry is the only selected item. Returning
				// early when it is unchanged avoids rebuilding the file list, which would discard
				// ticks and renames.
				TreeItem selItem = dirTree.getSelection()[0];
				if (selItem == null || selItem == lastDirItem) {
					lastDirItem = selItem;
					return;
				}
	    		File file = (File)selItem.getData("file");
	    		loadFileTree(file);
	    		lastDirItem = selItem;
			}
		});
		
	    // Tick state decides which files are linked; the item text decides each link's name.
	    fileTree = new Tree(treePanel, SWT.CHECK | SWT.SINGLE | SWT.BORDER);
	    fileTree.setToolTipText(VresourceBundle.getString("rename_help_msg"));
	    fileTreeEditor = new TreeEditor(fileTree);
	    
	    // Clicking a checkbox also fires this listener, so the parallel arrays are rebuilt after
	    // every tick change.
	    fileTree.addSelectionListener(new SelectionAdapter() {
	    	public void widgetSelected(SelectionEvent event) {
				TreeItem item = (TreeItem)event.item;
				lastFileItem = item;
				setFiles();
				validatePage();
	    	}
	    });
	    
	    	    // F2 renames the last selected file
	    	    fileTree.addKeyListener(new KeyAdapter() {
	                public void keyPressed(KeyEvent event) {
	                	// Renaming needs an item already clicked, since lastFileItem is only set
	                	// by the selection listener.
	                	if (event.keyCode == SWT.F2 && lastFileItem != null) {
	                		activateEditor(lastFileItem);
	                	}
	                }
	    	    });
	    	    
		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 250;
		gd.widthHint = 300;
		gd.horizontalIndent = 10;
	    fileTree.setLayoutData(gd);
	    
	    Composite buttons = new Composite(composite, SWT.NONE);
	    gl = new GridLayout();
	    gl.numColumns = 3;
	    buttons.setLayout(gl);
	    gd = new GridData();
	    gd.horizontalSpan = 3;
	    buttons.setLayoutData(gd);
	    
	    filterTypes = new Button(buttons, SWT.PUSH);
	    filterTypes.setText(VresourceBundle.getString("filter_types_lbl"));
	    filterTypes.addSelectionListener(new SelectionAdapter() {
	     	public void widgetSelected(SelectionEvent e) {
	     		FilterTypesDialog ftd = new FilterTypesDialog(getShell());
	     		// Only OK replaces the stored filter and re-ticks the listed files; Cancel leaves
	     		// both untouched.
	     		if (ftd.open() == Dialog.OK) {
	     			lastExtensions = ftd.extensions;
	     			lastOtherExtensions = ftd.otherExtensions;
	     			selectFiles();
	     		}
	     	}
	    });
	    
	    selectAll = new Button(buttons, SWT.PUSH);
	    selectAll.setText(VresourceBundle.getString("select_all_lbl"));
	    selectAll.addSelectionListener(new SelectionAdapter() {
	     	public void widgetSelected(SelectionEvent e) {
	     		TreeItem []items = fileTree.getItems();
	     		for (int i = 0; i < items.length; i++) {
	     			items[i].setChecked(true);
	     		}
	     		// The arrays are rebuilt after the bulk tick so Finish sees every file.
	     		setFiles();
	     	    validatePage();
	     	}
	    });
	    
	    deselectAll = new Button(buttons, SWT.PUSH);
	    deselectAll.setText(VresourceBundle.getString("deselect_all_lbl"));
	    deselectAll.addSelectionListener(new SelectionAdapter() {
	     	public void widgetSelected(SelectionEvent e) {
	     		TreeItem []items = fileTree.getItems();
	     		for (int i = 0; i < items.length; i++) {
	     			items[i].setChecked(false);
	     		}
	     		setFiles();
	     	    validatePage();
	     	}
	    });
	    
	    // Only a project or folder as the first selected element preselects a destination; other
	    // selections leave parentFolder null.
	    if (selection != null) {
    		Object obj = selection.getFirstElement();
    		if (obj instanceof IContainer) {
    			select((IContainer)obj);
    		}
    	}
	    
	    String lastDirectory = getLastLinkDirectory();
	    // loadDirTree ignores a path that is not an existing directory and just leaves the trees
	    // empty.
	    if (lastDirectory != null) {
	    	fromDir.setText(lastDirectory);
	    	loadDirTree(lastDirectory);
	    }
	    
	    validatePage();
	}
	
	/**
	 * Builds a set from the dialog's ticked extensions and the comma-separated free text,
	 * accepting "*.x", ".x" or "x" forms; for example, "*.cpy,.txt,lst" adds cpy, txt and lst.
	 * Each listed file is then ticked when its extension is in the set and unticked otherwise.
	 */
	private void selectFiles() {
		HashMap map = new HashMap();
        if (lastExtensions != null) {
         	for (int i = 0; i < lastExtensions.length; i++) {
         		map.put(lastExtensions[i], lastExtensions[i]);
         	}
        }
        if (lastOtherExtensions != null) {
        	StringTokenizer tokenizer = new StringTokenizer(lastOtherExtensions, ",");
        	while (tokenizer.hasMoreTokens()) {
        		String s = tokenizer.nextToken();
        		if (s.startsWith("*.")) {
        			s = s.substring(2);
        		}else if (s.startsWith(".")) {
        			s = s.substring(1);
        		}
        		map.put(s, s);
        	}
        }
        // Matching uses the item text, so a renamed item is judged by its new name; HashMap lookup
        // is case-sensitive.
        TreeItem []items = fileTree.getItems();
        for (int i = 0; i < items.length; i++) {
        	String fileName = items[i].getText();
 			int idx = fileName.lastIndexOf('.');
 			// Names without a dot or ending in a dot are unticked; "prog.cbl" checks "cbl", while
 			// "README" and "a." never match. With no filter chosen the set is empty, so every file
 			// starts unticked.
 			if (idx >= 0 && idx < fileName.length() - 1) {
 				if (map.containsKey(fileName.substring(idx + 1))) {
 					items[i].setChecked(true);
 				}else {
 					items[i].setChecked(false);
 				}
 			}else {
 				items[i].setChecked(false);
 			}
        }
 		setFiles();
	    validatePage();
	}
	
	/**
	 * Loads the directory tree
	 */
	private void loadDirTree(String dirname) {
		// Both trees and the selected arrays are cleared first, so a path that does not exist
		// leaves an empty page with nothing to link.
		dirTree.removeAll();
		fileTree.removeAll();
		File root = new File(dirname);
		fileNames = null;
		files = null;
		if (root.exists() && root.isDirectory()) {
		    // Only a path that proved to be an existing directory is stored for the next opening.
		    setLastLinkDirectory(dirname);
			dirTreeRootItem = new TreeItem(dirTree, SWT.NONE);
			dirTreeRootItem.setText(root.getName());
			dirTreeRootItem.setImage(ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/folder.gif"));
			dirTreeRootItem.setData("file", root);
	        File []dirs = root.listFiles(filter);
	        if (dirs != null && dirs.length > 0) {
	        	dirTreeRootItem.setData("children", dirs);
	        	dirTreeRootItem.setItemCount(dirs.length);
	        	// Expanding the root shows its first-level subdirectories; deeper levels load
	        	// through SetData.
	        	dirTreeRootItem.setExpanded(true);
	        }
	        // Selecting programmatically does not fire the selection listener, so the file list is
	        // loaded directly on the next line.
	        dirTree.setSelection(dirTreeRootItem);
			loadFileTree(root);
		}
		validatePage();
	}

	/**
	 * Sets the current state of the page to valid.
	 */
	protected void setPageValid() {
		// Clears both messages and lets the wizard finish.
		setErrorMessage(null);
		setMessage(null);
		setPageComplete(true);
	}

	/**
	 * Sets the current state of the page to invalid.
	 */
	protected void setPageInvalid(String errmsg) {
		setErrorMessage(errmsg);
		setMessage(null);
		setPageComplete(false);
	}

	/**
	 * Stores the workbench and the current selection.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Only stores the values; the page reads them in createControl.
		this.selection = selection;
		this.workbench = workbench;
	}
	
	/**
	 * Places a text box inside a black composite over the item via fileTreeEditor; Return or
	 * losing focus writes the text back as the item's link name and rebuilds the arrays, Escape
	 * discards it.
	 */
	void activateEditor (final TreeItem item) {
            boolean showBorder = true;
			final Composite composite = new Composite (fileTree, SWT.NONE);
			// The black background shows through the one-pixel inset around the text as a border.
			if (showBorder) composite.setBackground (item.getDisplay ().getSystemColor (SWT.COLOR_BLACK));
			final Text text = new Text (composite, SWT.NONE);
			final int inset = showBorder ? 1 : 0;
			composite.addControlListener (new ControlAdapter () {
				public void controlResized (ControlEvent e) {
					Rectangle rect = composite.getClientArea ();
					// Keeps the text filling the composite minus the inset on each side, e.g. a
					// 100x20 area gives a 98x18 text at offset 1,1.
					text.setBounds (rect.x + inset, rect.y + inset, rect.width - inset * 2, rect.height - inset * 2);
				}
			});
			text.addFocusListener (new FocusAdapter () {
				// Losing focus commits the name just as Return does, then removes the editor.
				public void focusLost (FocusEvent e) {
					item.setText (text.getText ());
					setFiles();
	                validatePage();
					composite.dispose ();
				}
			});
			text.addTraverseListener (new TraverseListener () {
				public void keyTraversed (TraverseEvent e) {
					switch (e.detail) {
						// No break here: Return commits the name and falls through to the Escape
						// case, so the editor is disposed in both cases, and doit=false stops the
						// key from moving focus.
						case SWT.TRAVERSE_RETURN:
                            item.setText (text.getText ());
                            setFiles();
                            validatePage();
						case SWT.TRAVERSE_ESCAPE:
							composite.dispose ();
							e.doit = false;
							break;
					}
				}
			});
			// Resizes the editor for the text as it will be after this edit: the replaced range
			// [start, end) is swapped for the new text and measured. Width is at least the item's
			// width plus the border, capped at the room from the item's left edge to the tree's
			// right edge; an item at x=20 in a 300-wide area starting at 0 gets at most 280.
			text.addVerifyListener (new VerifyListener () {
				public void verifyText (VerifyEvent e) {
					String newText = text.getText ();
					String leftText = newText.substring (0, e.start);
					String rightText = newText.substring (e.end, newText.length ());
					GC gc = new GC (text);
					Point size = gc.textExtent (leftText + e.text + rightText);
					gc.dispose ();
					size = text.computeSize (size.x, SWT.DEFAULT);
					fileTreeEditor.horizontalAlignment = SWT.LEFT;
					Rectangle itemRect = item.getBounds (), rect = fileTree.getClientArea ();
					fileTreeEditor.minimumWidth = Math.max (size.x, itemRect.width) + inset * 2;
					int left = itemRect.x, right = rect.x + rect.width;
					fileTreeEditor.minimumWidth = Math.min (fileTreeEditor.minimumWidth, right - left);
					fileTreeEditor.minimumHeight = size.y + inset * 2;
					fileTreeEditor.layout();
				}
			});
			// The editor is attached before setText because setText fires the verify listener,
			// which sizes the editor for the current name.
			fileTreeEditor.setEditor (composite, item);
			text.setText (item.getText ());
			text.selectAll ();
			text.setFocus ();
	}

    /**
     * Checks in order and stops at the first failure, so its message is the one shown: no suitable
     * project, then no destination, then the subclass hook. Returns true and clears messages only
     * when all pass.
     */
    private boolean validatePage() {
    	if (!existsProjects) {
    		setPageInvalid(VresourceBundle.getString("no_projects_msg"));
    		return false;
    	}
        // && short-circuits, so validateSelection runs only after a destination is chosen.
        boolean valid = validateParent()
        	&& validateSelection();
        if (valid) {
        	setPageValid();
        }
        return valid;
    }
    
    private boolean validateParent() {
        if (parentFolder == null) {
            setPageInvalid(VresourceBundle.getString("select_dest_folder_lbl"));
            return false;
        }
        return true;
    }
	
    /**
     * Hook for subclasses to reject the file selection; here it accepts everything.
     */
    protected boolean validateSelection() {
    	return true;
    }
	
	/**
	 * Walks the file tree in order and keeps only ticked items, taking the name from the item text
	 * and the source from the item data, so fileNames[i] and files[i] always describe the same
	 * file. With nothing ticked both are set to null, which makes createFiles() return null.
	 */
	private void setFiles() {
		ArrayList names = new ArrayList();
		ArrayList found = new ArrayList();
		TreeItem [] items = fileTree.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getChecked()) {
				names.add(items[i].getText());
				found.add(items[i].getData());
			}
		}
		if (found.size() == 0) {
			fileNames = null;
			files = null;
		}else {
			fileNames = new String[names.size()];
			names.toArray(fileNames);
			files = new File[found.size()];
			found.toArray(files);
		}
	}

	/**
	 * Checks the resource's local file-system location rather than the workspace; a resource whose
	 * location cannot be resolved counts as absent.
	 */
	protected boolean exists(IResource res) {
		IPath location = res.getLocation(); 
		if (location != null) {
		    if (location.toFile().exists()) {
		    	return true;
		    }
		}
		return false;
	}
	
	/**
	 * Expects fileNames, files and parentFolder to be set. The refresh brings the workspace view
	 * of the folder in line with the disk before files are deleted or linked, and every created
	 * link is added to outputFiles.
	 */
	protected void createFiles(ArrayList outputFiles, IProgressMonitor monitor) {
		try {
			parentFolder.refreshLocal(IContainer.DEPTH_INFINITE, null);
			if (monitor != null) {
				monitor.beginTask("Create Links", fileNames.length);
			}
			boolean saveProjectOptions = false; 
			for (int i = 0; i < fileNames.length; i++) {
				// OperationCanceledException is not a CoreException, so it leaves the method after
				// the finally block has called done.
				if (monitor != null && monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				String name = fileNames[i];
				Path p = new Path(name);
				// Each name is resolved below parentFolder, so a rename changes the link's name
				// but not its source, which stays files[i].
				IFile file = parentFolder.getFile(p);
				if (monitor != null) monitor.subTask("Link file '" + file.getName() + "'...");
				if (canCreate(file, files[i])) {
					// An existing destination the user agreed to replace is deleted before the
					// link is made.
					if (exists(file)) {
						PluginUtilities.deleteFile(file, false);
					}
					if (PluginUtilities.createLinkFile(file, files[i].toURI())) {
						outputFiles.add(file);
						// Project options are saved once, after the loop, and only if at least one
						// link was created.
						saveProjectOptions = true;
					}
				}else {
				    PluginUtilities.removePersistentProperties(file);
				}
				if (monitor != null) {
					monitor.worked(1);
				}
			}
			if (saveProjectOptions) {
		        PluginUtilities.saveProjectOptions(parentFolder.getProject());
			}
		} catch (CoreException e) {
		}finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}
	
	/**
	 * Returns null when nothing is ticked or any exception escapes, otherwise the links actually
	 * created, which may be empty if every conflict was declined. Runs without a progress monitor.
	 */
	protected IFile[] createFiles() {
		if (fileNames == null) {
			return null;
		}
		try {
			ArrayList outputFiles = new ArrayList();
			createFiles(outputFiles, null);
			IFile []created = new IFile[outputFiles.size()];
			outputFiles.toArray(created);
			return created;
		}catch(Exception ex) {
			return null;
		}
	}
	
	/**
	 * Select the input container.
	 */
	private void select(IContainer cnt) {
		// Selects the matching destination item and sets parentFolder even if no item matched, so
		// the destination counts as chosen either way.
		if (cnt != null) {
			IPath path = cnt.getFullPath();
			select(destTree.getItems(),	path, 0);
			parentFolder = cnt;
		}
		validatePage();
	}
	
	/**
	 * Matches item text against one path segment and recurses into that item's children for the
	 * next segment; for /P/src/sub it matches "P", then "src", then selects "sub". It stops at the
	 * deepest match when segments run out or the item has no children, and selects nothing if the
	 * first segment matches no item.
	 */
	private void select(TreeItem []items, IPath path, int idx) {
    	for (int i = 0; i < items.length; i++) {
   			if (items[i].getText().equals(path.segment(idx))) {
    			if (idx < path.segmentCount() - 1 && items[i].getItemCount() > 0) {
    				select(items[i].getItems(), path, idx + 1);
    			}else {
   					destTree.setSelection(items[i]);
    			}
    			return;
   			}
    	}
	}
	
	/**
	 * Accepts every name; subclasses can override it.
	 */
	public boolean validateFileName(String filename) {
		return true;
	}

	/**
	 * The local array here is separate from the files field; the field is only filled by setFiles.
	 * Sorting uses String.compareTo on names, so it is case-sensitive and puts "Zeta.cbl" before
	 * "alpha.cbl".
	 */
	private void loadFileTree(File dir) {
		   File[] files = dir.listFiles(new FileFilter() { 
           		public boolean accept(File pathname) { 
					return pathname.isFile(); 
				} 
			});
           if (files == null) {
           		// listFiles returns null when the directory cannot be read; an empty array gives
           		// an empty list instead of a failure.
           		files = new File[0];
           }
           Arrays.sort(files, new Comparator() {
			    public int compare(Object o1, Object o2) {
				   return ((File)o1).getName().compareTo(((File)o2).getName());
			    }
           });
           fileTree.removeAll();
           for (int i = 0; i < files.length; i++) {
           		TreeItem item = new TreeItem(fileTree, SWT.NONE);
           		String name = files[i].getName();
           		item.setText(name);
           		item.setData(files[i]);
           		item.setImage(getFileTreeItemImage(files[i].getName()));
           }
           // Applies the current type filter to the new listing. setFiles inside selectFiles fills
           // fileNames and files with the ticked files, which Finish links.
           selectFiles();
           validatePage();
	}
	
	/**
	 * Uses the icon of the default editor for the name, built by the image provider for its
	 * extension; falls back to the generic file icon when there is no editor, no icon, or no
	 * usable extension.
	 */
	protected Image getFileTreeItemImage(String filename) {
   		IEditorDescriptor defEditor = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(filename);
   		Image image = null;
		if (defEditor != null) {
			ImageDescriptor imd = defEditor.getImageDescriptor();
			if (imd != null) {
			    int idx = filename.lastIndexOf('.');
			    if (idx >= 0 && idx < filename.length() - 1) {
					image = ObvivexEditorPlugin.getDefault().getImageProvider().getEditorReferenceImage(imd, filename.substring(idx + 1));
			    }
			}
		}
		if (image == null) {
			image = ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/file_obj.gif");
		}
   		return image;
	}
	
	/**
	 * syncExec runs the dialog on the UI thread and waits, so a caller on another thread can still
	 * ask; the one-element array carries the result out because the Runnable cannot assign a local
	 * variable.
	 */
	private int openMessageDialog(final String message) {
		final int []results = new int[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		        MessageDialog dialog = new MessageDialog(shell, getTitle(), null, message, MessageDialog.QUESTION,
		                new String[] {
				            IDialogConstants.YES_LABEL, IDialogConstants.YES_TO_ALL_LABEL,
				            IDialogConstants.NO_LABEL, IDialogConstants.NO_TO_ALL_LABEL },
		            0);
		        // Returns the pressed button index 0 to 3, in the order of the YES..NO_ALL
		        // constants, or a negative value when closed without one.
		        results[0] = dialog.open();
			}
		});
		return results[0]; 
	}
	
	/**
	 * A missing destination is always created without asking. For an existing one, YES or NO as
	 * the last answer asks again, while YES_ALL or NO_ALL decides silently; for example, choosing
	 * "No" on the first conflict asks again on the next, but "Yes to all" accepts every later one.
	 */
	protected boolean canCreate(IFile destFile, File srcFile) {
		if (exists(destFile)) {
			switch (overwriteCode) {
				case YES:
				case NO:
					overwriteCode = openMessageDialog(VresourceBundle.getString("overwrite_lbl") + " file '" + destFile.getName() + "'");
			        if (overwriteCode < 0) {
			            // Closing the dialog without a button is treated as "No" for this file,
			            // and the next conflict will ask again.
			            overwriteCode = NO; // cancel
			        }
			        switch (overwriteCode) {
			            case YES:
			            case YES_ALL:
			                return true;
			            default:
			                return false;
			        }
			    case YES_ALL:
			    	return true;
			    default:
			    	return false;
			}
		}
		return true;
	}

}
