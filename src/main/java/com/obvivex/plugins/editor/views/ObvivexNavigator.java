/*
 * Extends the workbench resource navigator so that source files can be expanded into a
 * program-structure tree and opened at a chosen statement. The content provider gives each source
 * IFile a single root IsFragment. That root comes from the outline of an open editor whose tab
 * matches the file name, or else from a fresh parse by the reconciling engine. Elements that are
 * neither files nor fragments go to an ObvivexWorkbenchAdapter or to the workbench defaults.
 * Opening a fragment opens the editor on its file, highlights its range and points the outline at
 * its root. Opening a plain file may redirect default-text-editor files into the ObvivexEditor,
 * and context menus, key presses and opens of other elements are first offered to an
 * ObvivexNavigatorAdapter.
 */
package com.obvivex.plugins.editor.views;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.ObvivexOutlinePage;
import com.obvivex.plugins.editor.ObvivexReconcilingEngine;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.veryant.commons.editor.util.IsFragment;
import com.veryant.commons.editor.util.SwtWorker;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.views.navigator.ResourceNavigator;

/**
 * Resource navigator that also shows COBOL program structure: source files expand into an
 * IsFragment tree, and opening a fragment selects its statement in the ObvivexEditor.
 */
public class ObvivexNavigator extends ResourceNavigator
{
	/**
	 * Labels are picked in order: IsFragment first, then a ObvivexWorkbenchAdapter from the
	 * element, then the standard workbench provider.
	 */
	private static class MyLabelProvider
		extends LabelProvider
	{
		/**
		 * Fallback used when an element is neither a fragment nor adaptable to
		 * ObvivexWorkbenchAdapter.
		 */
		private WorkbenchLabelProvider nested;
		
		public MyLabelProvider()
		{
			nested = new WorkbenchLabelProvider();
		}
		
		public String getText(Object element)
		{
			if (element instanceof IsFragment)
				return ((IsFragment)element).getText();
			else
			{
				// Null for any element that is not IAdaptable or has no such adapter, which sends
				// it to the workbench provider.
				ObvivexWorkbenchAdapter iwa = getObvivexWorkbenchAdapter(element);
				if (iwa != null)
					return iwa.getLabel();
				else
					return nested.getText(element);
			}
		}
		
		public Image getImage(Object element)
		{
			if (element instanceof IFile)
			{
				IFile file = (IFile)element;
				String fileExt = file.getFileExtension();
				
				boolean isCopyFile = false;
				// The copy check runs before the extension tests, so a copy file whose extension
				// is "list" still gets the copy icon.
				isCopyFile = PluginUtilities.isCopyFile(file, fileExt);
				
				if (isCopyFile == true)
					return ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/copy.gif");
				// Extensions compare case-insensitively, so "REPORT.LIST" gets list.gif; a file
				// with no extension yields null and skips these tests.
				if (fileExt != null && fileExt.equalsIgnoreCase("list"))
					return ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/list.gif");
				if (fileExt != null && fileExt.equalsIgnoreCase("err"))
					return ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/err.gif");
				if (fileExt != null && fileExt.equalsIgnoreCase("xml"))
					return ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/xml.gif");

                // Tested only after every other file check; a file matching none falls through to
                // the adapter and then the default image.
                boolean isSrcFile = PluginUtilities.isSourceFile(file);
				
				if (isSrcFile)
					return ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/source.gif");
			}
			else if	(element instanceof IFolder)
			{
				// The first matching folder kind wins, so a folder that is both a source and a
				// copy folder shows as a source folder.
				if (PluginUtilities.isSourceFolder((IFolder)element))
					return ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/sourcefolder.gif");
				else if (PluginUtilities.isCopyFolder((IFolder)element))
					return ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/copyfolder.gif");
				else if (PluginUtilities.isOutputFolder((IFolder)element))
					return ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/outputfolder.gif");
				else if (PluginUtilities.isListFolder((IFolder)element))
					return ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/listfolder.gif");
				else if (PluginUtilities.isErrFolder((IFolder)element))
					return ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/errfolder.gif");
			}
			else if (element instanceof IProject)
			{
				// isOpen is tested first so getNature is only called on open projects; a
				// CoreException is logged and the project falls through to the default image.
				try
				{
					IProject p = (IProject)element;
					
					if (p.isOpen() && p.getNature("com.obvivex.plugins.editor.ObvivexEditor.ObvivexNature") != null)
						return ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/prj.gif");
				}
				catch (CoreException ex) {PluginUtilities.log(ex);}
			}
			else if (element instanceof IsFragment)
				return ((IsFragment)element).getImage();
			
			// Reached by every file, folder or project that got no special icon above.
			ObvivexWorkbenchAdapter iwa = getObvivexWorkbenchAdapter(element);
			if (iwa != null)
				return iwa.getImage();
			else
				return nested.getImage(element);
		}
	}
	
	/**
	 * Gives each source file one child, its program root fragment, and lets fragments and
	 * adaptable elements describe their own children.
	 */
	private static class MyContentProvider
		extends WorkbenchContentProvider
	{
		public MyContentProvider()
		{
		}
		
		public Object[] getChildren(Object parentElement)
		{
			if (parentElement instanceof IsFragment)
				return ((IsFragment)parentElement).getChildren();
			else if (parentElement instanceof IFile)
			{
				IFile f = (IFile)parentElement;
				
				try
				{
					// The tree is built again on each request; if building fails or yields null,
					// the file falls through to the adapter or workbench children.
					if (PluginUtilities.isSourceFile(f))
					{
						IsFragment fr = createObvivexTree(f);
						if (fr != null)
							return new Object[] {fr};
					}
				}
				catch (CoreException ex) {}
			}
			
			ObvivexWorkbenchAdapter iwa = getObvivexWorkbenchAdapter(parentElement);
			if (iwa != null)
				return iwa.getChildren();
			else
				return super.getChildren(parentElement);
		}
		
		public Object getParent(Object element)
		{
			if (element instanceof IsFragment)
				return ((IsFragment)element).getParent();
			else
			{
				ObvivexWorkbenchAdapter iwa = getObvivexWorkbenchAdapter(element);
				if (iwa != null)
					return iwa.getParent();
				else
					return super.getParent(element);
			}
		}
		
		public boolean hasChildren(Object element)
		{
			// True for every source file without parsing it, so the expand arrow shows even when
			// getChildren later finds no tree.
			if (element instanceof IsFragment)
				return ((IsFragment)element).hasChildren();
			else if (element instanceof IFile && PluginUtilities.isSourceFile((IFile)element))
				return true;
			else
			{
				ObvivexWorkbenchAdapter iwa = getObvivexWorkbenchAdapter(element);
				if (iwa != null)
					return iwa.hasChildren();
				else
					return super.hasChildren(element);
			}
		}
		
		public Object[] getElements(Object inputElement)
		{
			// The view input is expanded by the same rules as any parent element.
			return getChildren(inputElement);
		}
	}
	
	protected void initLabelProvider(TreeViewer viewer)
	{
		// Wrapping keeps the workbench label decorators on top of the custom labels and icons.
		viewer.setLabelProvider(new DecoratingLabelProvider(
			new MyLabelProvider(),
			getPlugin().getWorkbench().getDecoratorManager().getLabelDecorator()
			));
	}
	
	public void refresh(IResource resource)
	{
		// The cast selects the Object overload, so this call does not recurse into itself.
		refresh((Object)resource);
	}
	
	public void refresh(final Object resource)
	{
		// Posted to the UI thread, so callers on any thread may request a refresh.
		getViewSite().getShell().getDisplay().asyncExec(
			new Runnable()
			{
				public void run()
				{
					// The expanded elements are captured before refresh and set again after it, so
					// rebuilt subtrees reopen as far as the viewer can match them.
					Object[] expElems = getTreeViewer().getExpandedElements();
					getTreeViewer().refresh(resource);
					getTreeViewer().setExpandedElements(expElems);
				}
			});
	}
	
	protected void initContentProvider(TreeViewer viewer)
	{
		viewer.setContentProvider(new MyContentProvider());
	}
	
	/**
	 * Works on the viewer directly, without asyncExec, so the caller must already be on the UI
	 * thread.
	 */
	public void editorModified(ObvivexEditor editor)
	{
		IFile file;
		
		// Refreshes only when the editor has both a file input and a backing file.
		if (editor.getFileEditorInput() != null && (file = editor.getFileEditorInput().getFile()) != null)
		{
			Object[] expElems = getTreeViewer().getExpandedElements();
			getTreeViewer().refresh(file);
			getTreeViewer().setExpandedElements(expElems);
		}
	}
	
	/**
	 * True when the file already maps to the ObvivexEditor, or when it maps to no editor or the
	 * default text editor and lies under the source folder or a copy folder of a project with the
	 * COBOL nature.
	 */
	private static boolean canOpenWithObvivexEditor(IFile file)
	throws CoreException
	{
		// Only ancestors that are folders are compared, so each walk below stops at the project.
		// For example, with source folder src, the file src/a/p.cbl checks a, then src, and
		// returns true.
		IEditorDescriptor eDesc = IDE.getEditorDescriptor(file);
		
		if (eDesc != null && eDesc.getId().equals(ObvivexEditor.ID))
			return true;
		else if (eDesc == null || eDesc.getId().equals("org.eclipse.ui.DefaultTextEditor"))
		{
			// question: is the file located in a source folder?
			IProject prj = file.getProject();
			
			if (prj != null && prj.getNature("com.obvivex.plugins.editor.ObvivexEditor.ObvivexNature") != null)
			{
				IContainer sf;
				
				// test first if the file is located in the source folder
				if ((sf = PluginUtilities.getSourceFolder(prj)) != null)
				{
					IContainer c = file.getParent();
					
					while (c instanceof IFolder)
					{
						if (c.equals(sf))
							return true;
						c = c.getParent();
					}
				}
				
				// test if the file is located in (at least) one of the copy folders
				IContainer[] cpf = PluginUtilities.getCopyFolders(prj, PluginUtilities.getCurrentSettingMode(prj));
				// Copy folders depend on the project's current setting mode; the first folder that
				// contains the file ends the search.
				for (int i = 0; i < cpf.length; i++)
				{
					IContainer c = file.getParent();
					sf = cpf[i];
					
					while (c instanceof IFolder)
					{
						if (c.equals(sf))
							return true;
						c = c.getParent();
					}
				}
			}
		}
		
		return false;
	}
	
	private static IsFragment createObvivexTree(IFile file)
	throws CoreException
	{
		ObvivexEditor isEd = null;
		
		// An open editor's outline tree is reused only when that editor also has an outline page;
		// otherwise the file is parsed here.
		if ((isEd = findEditor(file.getName())) != null && isEd.getOutlinePage() != null)
			return ((ObvivexOutlinePage)isEd.getOutlinePage()).getInput();
		else
		{
			try
			{
				IsFragment tree = ObvivexReconcilingEngine.getProgramTree(file);
				// The file is stored on the tree so that handleOpen can later find which file a
				// fragment belongs to.
				tree.setFile(file);
				return tree;
			}
			catch (Exception ex)
			{
				// Any parse failure is logged and gives null, so the file simply shows no
				// structure.
				PluginUtilities.log(ex);
				return null;
			}
		}
	}
		
	protected void handleOpen(ISelection selection)
	{
		StructuredSelection sel = (StructuredSelection)selection;
		Object o;
		
		if (sel != null && (o = sel.getFirstElement()) != null)
		{
			if (o instanceof IsFragment)
			{
				IsFragment fragment = (IsFragment)o;
				IFile file = fragment.getFile();
				ObvivexEditor ed;
				Position pos;
				
				// Fragments without a file or project cannot be opened and are ignored.
				if (file == null || file.getProject() == null)
					return;
				
				// does the file exist?
				if (fragment.getFilename() != null)
				{
					// A fragment that names its own file is opened in that file when the file
					// exists under the project; otherwise the program's file is used.
					IFile copyFile = file.getProject().getFile(PluginUtilities.makeRelative(fragment.getFilename(), file.getProject()));
					
					if (copyFile.exists())
						file = copyFile;
				}
				
				try
				{
					// The editor id is forced, so the part opened is cast to ObvivexEditor.
					ed = (ObvivexEditor)getViewSite().getPage().openEditor(new FileEditorInput(file), ObvivexEditor.ID);
				}
				catch (PartInitException ex)
				{
					PluginUtilities.log(ex);
					return;
				}
				
				// select the region corresponding to the selected statement
				if ((pos = fragment.getPosition()) != null)
				{
					// An offset or length outside the document throws IllegalArgumentException,
					// and the highlight is cleared instead.
					try {
                        ed.setHighlightRange(pos.getOffset(), pos.getLength(), true);
                    } catch (IllegalArgumentException x) {
                        ed.resetHighlightRange();
                    }
				}
				else
				{
					try 
					{
						IDocument doc  = ed.getViewer().getDocument();
						IRegion startInfo  = doc.getLineInformation(fragment.getStartLine());
						int endLine = (fragment.getEndLine() >= 0)? fragment.getEndLine(): doc.getNumberOfLines() - 1;
						
						IRegion endInfo = doc.getLineInformation(endLine);
						ed.setHighlightRange(startInfo.getOffset(), endInfo.getOffset() + endInfo.getLength() - startInfo.getOffset(), true);
					}
					catch(BadLocationException ex){}
				}
				
				// search the program root, to check if the outline is correctly initialized
				IsFragment program = null;
				// Walks up to the nearest root fragment so that the outline shows the whole
				// program containing the fragment.
				IsFragment f = fragment;
				
				while (program == null && f != null)
				{
					if (f.isRoot())
						program = f;
					f = f.getParent();
				}
				
				if (program != null)
					((ObvivexOutlinePage)ed.getOutlinePage()).setInput(program);
			}
			else if (o instanceof IFile)
			{
				try
				{
					final IFile file = (IFile)o;
					IEditorDescriptor eDesc = IDE.getEditorDescriptor(file);
					
					// With no descriptor, or one that is already the ObvivexEditor, the workbench
					// default open runs.
					if (eDesc == null || eDesc.getId().equals(ObvivexEditor.ID))
						getActionGroup().runDefaultAction(sel);
					else if (eDesc.getId().equals("org.eclipse.ui.DefaultTextEditor") && canOpenWithObvivexEditor(file))
					{
						// Started with false, unlike the true used by findEditor.
						new SwtWorker(false)
						{
							public void launch()
							{
								try
								{
									IDE.openEditor(getViewSite().getPage(), new FileEditorInput(file), ObvivexEditor.ID, true);
								}
								catch (PartInitException ex) {PluginUtilities.log(ex);}
							}
						}.start();
					}
					else
						getActionGroup().runDefaultAction(sel);
				}
				catch (Exception ex) {}
			}
			else
			{
				if (sel != null && sel.getFirstElement() != null)
				{
					ObvivexNavigatorAdapter adapter = getObvivexNavigatorAdapter(sel.getFirstElement());
					// An adapter returning true has consumed the open; otherwise the default
					// action still runs.
					if (adapter != null && adapter.handleOpen(new OpenEvent(getViewer(), sel), sel))
						return;
				}
				getActionGroup().runDefaultAction(sel);
			}
		}
		else
			getActionGroup().runDefaultAction(sel);
	}
	
	protected void handleOpen(OpenEvent event)
	{
		// Every open event goes through the selection-based handler above.
		handleOpen(event.getSelection());
	}
	
	private static ObvivexWorkbenchAdapter getObvivexWorkbenchAdapter(Object obj)
	{
		ObvivexWorkbenchAdapter result = null;
		
		if (obj instanceof IAdaptable)
			result = (ObvivexWorkbenchAdapter)((IAdaptable)obj).getAdapter(ObvivexWorkbenchAdapter.class);
		
		return result;
	}
	
	private static ObvivexNavigatorAdapter getObvivexNavigatorAdapter(Object obj)
	{
		ObvivexNavigatorAdapter result = null;
		
		if (obj instanceof IAdaptable)
			result = (ObvivexNavigatorAdapter)((IAdaptable)obj).getAdapter(ObvivexNavigatorAdapter.class);
		
		return result;
	}
	
	protected void fillContextMenu(IMenuManager menu)
	{
		// Base menu entries come first, and the adapter appends to them.
		super.fillContextMenu(menu);
		IStructuredSelection sel = (IStructuredSelection)getViewer().getSelection();
		
		if (sel != null && sel.getFirstElement() != null)
		{
			ObvivexNavigatorAdapter a = getObvivexNavigatorAdapter(sel.getFirstElement());
			if (a != null)
				a.fillContextMenu(menu, sel);
		}
	}
    
	protected void handleKeyPressed(KeyEvent evt)
	{
		IStructuredSelection sel = (IStructuredSelection)getViewer().getSelection();
		
		if (sel != null && sel.getFirstElement() != null)
		{
			ObvivexNavigatorAdapter a = getObvivexNavigatorAdapter(sel.getFirstElement());
			if (a != null && a.handleKeyPressed(evt, sel))
            {
                // doit = false stops SWT from processing the key further, and the base handler is
                // skipped.
                evt.doit = false;
				return;
            }
		}
		
		super.handleKeyPressed(evt);
	}
	
	/**
	 * Waits for the SwtWorker with true to finish the search on the UI thread, then reads the
	 * one-slot array, which stays null when no ObvivexEditor has this tab name.
	 */
	private static ObvivexEditor findEditor(final String filename)
	{
		// A one-slot array lets the anonymous worker hand its result back to this method.
		final ObvivexEditor[] result = new ObvivexEditor[1];
		
		new SwtWorker(true)
		{
			public void launch()
			{
				IEditorReference[] activeEditors;
				IEditorPart editor;
				
				// search an open editor for the given file name
				if ((activeEditors = ObvivexEditorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences()) != null)
				{
					for (int i = 0; i < activeEditors.length; i++)
					{
						// getEditor(false) does not restore editors that have not been created
						// yet, so such tabs are never matched.
						if ((editor = activeEditors[i].getEditor(false)) instanceof ObvivexEditor)
						{
							// Matched by tab name only, compared with the plain file name, not the
							// path.
							if (activeEditors[i].getName().equals(filename))
							{
								result[0] = (ObvivexEditor)editor;
								return;
							} 
						}
					}
				}
			}
		}.start();
		
		return result[0];
	}
}
