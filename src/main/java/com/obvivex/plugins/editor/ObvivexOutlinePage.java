/*
 * Outline page that shows a tree of fragments under a single input fragment. setInput stores the
 * input, and update wraps it in a RootObject for the viewer. The content provider sorts children
 * when a preference flag is set, and a preference listener keeps that flag current and refreshes
 * the tree. Selecting a fragment highlights its range in the editor. If the fragment's file has a
 * different base name, that file is opened in another editor of this ID, which receives this
 * page's input and expanded state, and the selection is applied again in that editor's outline
 * through an SwtWorker task.
 */
package com.obvivex.plugins.editor;

import com.obvivex.plugins.editor.actions.SortAction;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.veryant.commons.editor.util.IOFileStorage;
import com.veryant.commons.editor.util.IOFileStorageEditorInput;
import com.veryant.commons.editor.util.IsFragment;
import com.veryant.commons.editor.util.SwtWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

public class ObvivexOutlinePage extends ContentOutlinePage
{

    /**
     * Editor whose highlight range this page drives and whose project is used to resolve fragment
     * file paths.
     */
    protected ObvivexEditor editor;

    /**
     * Root fragment shown by the tree; it may be set before the control exists, and createControl
     * applies it again.
     */
    private IsFragment input;

    /**
     * Kept so that the preference listener can change its sort flag.
     */
    private MyContentProvider contentProvider;

    /**
     * Kept so that dispose can remove it from the preference store.
     */
    private IPropertyChangeListener propchangelist;
    
    private SortAction sortAction;

    public ObvivexOutlinePage (ObvivexEditor editor)
    {
        this.editor = editor;
    }

    public void dispose ()
    {
        if (propchangelist != null)
        {
            ObvivexEditorPlugin.getDefault ().getPreferenceStore ().removePropertyChangeListener (propchangelist);
        }
        super.dispose ();
    }

    /*
     * Returns the tree viewer. @return the tree viewer
     */
    public TreeViewer getTreeViewer ()
    {
        return super.getTreeViewer ();
    }

    /**
     * Only the first selected element is used; an empty selection passes null, which resets the
     * highlight.
     */
    public void selectionChanged (SelectionChangedEvent event)
    {
        super.selectionChanged (event);

        ISelection selection = event.getSelection ();
        IsFragment fragment = null;
        if (!selection.isEmpty ())
        {
            fragment = (IsFragment) ((IStructuredSelection) selection).getFirstElement ();
        }
        selectionChanged (fragment, selection);
    }

    /**
     * Opens the fragment's file in another editor when it differs from this editor's input, then
     * highlights the fragment in whichever editor now holds it. The selection argument can be
     * null; the re-selection below then builds a path from the fragment's parents.
     */
    public void selectionChanged (final IsFragment fragment, final ISelection selection)
    {
        if (fragment != null)
        {
            ObvivexEditor ed = editor;

            String baseFileName = fragment.getFilename ();
            if (baseFileName != null)
            {
                // Only base names are compared with the editor input's name, so a fragment from
                // any file with the same name is highlighted in this editor.
                baseFileName = new File (baseFileName).getName ();
            }
            if (baseFileName != null && !baseFileName.equals (editor.getEditorInput ().getName ())
                && editor.getProject () != null)
            {
                try
                {
                    // An absolute path after makeRelative is opened as external file storage. A
                    // relative one is looked up in the project, and a plain project file handle is
                    // used when no file member is found.
                    String path = PluginUtilities.makeRelative (fragment.getFilename (), editor.getProject ());
                    File file = new File (path);
                    IEditorInput input;
                    if (file.isAbsolute ())
                    {
                        input = new IOFileStorageEditorInput (new IOFileStorage (file, false));
                    }
                    else
                    {
                        IResource inputFile = PluginUtilities.findMember (editor.getProject (), new Path (path));
                        if (inputFile instanceof IFile)
                        {
                            input = new FileEditorInput ((IFile) inputFile);
                        }
                        else
                        {
                            input = new FileEditorInput (editor.getProject ().getFile (path));
                        }
                    }

                    // The match flags reuse an editor that is already open on the same input with
                    // this ID instead of opening a second one; the editor is activated.
                    ed = (ObvivexEditor) editor.getEditorSite ().getPage ().openEditor (input,
                        ObvivexEditor.ID, true, IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
                    // give the opened editor this editor's project if it has none
                    if (editor.getProject () != null && ed.getProject () == null)
                    {
                        ed.setProject (editor.getProject ());
                    }
                    // The other editor's outline receives this page's input and expanded elements,
                    // so both outlines show the same tree state.
                    ObvivexOutlinePage outPage = (ObvivexOutlinePage) ed.getOutlinePage ();
                    outPage.setInput (getInput ());
                    outPage.getTreeViewer ().setExpandedElements (getTreeViewer ().getExpandedElements ());
                }
                catch (PartInitException e1)
                {
                }
            }
            final Position pos = fragment.getPosition ();
            try
            {
                if (pos != null)
                {
                    ed.setHighlightRange (pos.getOffset (), pos.getLength (), true);
                }
                else
                {
                    try
                    {
                        IDocument doc = ed.getViewer ().getDocument ();
                        IRegion startInfo = doc.getLineInformation (fragment.getStartLine ());
                        int endLine = fragment.getEndLine () >= 0 ? fragment.getEndLine () : doc.getNumberOfLines ();
                        IRegion endInfo = doc.getLineInformation (endLine);
                        ed.setHighlightRange (startInfo.getOffset (), endInfo.getOffset () + endInfo.getLength ()
                            - startInfo.getOffset (), true);
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                }
            }
            catch (IllegalArgumentException x)
            {
                // A range that setHighlightRange rejects clears the highlight instead.
                ed.resetHighlightRange ();
            }
            // Focus is given to the outline page only after its control has been created.
            if (ed.getOutlinePage ().getControl () != null)
            {
                ed.getOutlinePage ().setFocus ();
            }
            // When another editor was opened, the selection is applied to its outline in an
            // SwtWorker task rather than inline in this call.
            if (ed != editor)
            {
                final ObvivexEditor fEd = ed;
                new SwtWorker (false)
                {
                    public void launch ()
                    {
                        Object o = selection;
                        if (o == null)
                        {
                            ArrayList al = new ArrayList ();
                            for (IsFragment f = fragment; f != null; f = f.getParent ())
                            {
                                // Each parent is inserted at the front, so the path runs from root
                                // to leaf. Example: C with parent B whose parent is A gives [A, B,
                                // C].
                                al.add (0, f);
                            }
                            o = new TreeSelection (new TreePath (al.toArray ()));
                        }
                        ((ObvivexOutlinePage) fEd.getOutlinePage ()).getTreeViewer ().setSelection (
                            (ISelection) o, true);
                    }
                }.start ();
            }
        }
        else
        {
            // A null fragment clears the highlight in this editor only.
            editor.resetHighlightRange ();
        }
    }

    /**
     * The providers are installed before setInput, so the input stored before the control existed
     * is shown with this page's providers.
     */
    public void createControl (Composite parent)
    {
        super.createControl (parent);

        TreeViewer viewer = getTreeViewer ();
        viewer.setContentProvider (contentProvider = new MyContentProvider ());
        viewer.setLabelProvider (new MyDecoratingLabelProvider (new MyLabelProvider (), new MyLabelDecorator ()));

        ObvivexEditorPlugin.getDefault ().getPreferenceStore ().addPropertyChangeListener (
                propchangelist = new IPropertyChangeListener ()
                {
                    public void propertyChange (PropertyChangeEvent e)
                    {
                        if (e.getProperty ().equals ("obvivex.outlinesort.enabled"))
                        {
                            // The new value is parsed from its string form, and the tree is
                            // refreshed so that getChildren runs again with the new flag.
                            contentProvider.sort = Boolean.parseBoolean (e.getNewValue ().toString ());
                            if (getTreeViewer () != null)
                            {
                                getTreeViewer ().refresh ();
                            }
                        }
                    }
                });

        viewer.addSelectionChangedListener (this);

        setInput (input);
    }
    
    public IsFragment getInput()
    {
        return input;
    }
    
    /**
     * Only the tool bar gets a contribution: the sort toggle.
     */
    public void makeContributions (IMenuManager menuManager, IToolBarManager toolBarManager,
        IStatusLineManager statusLineManager)
    {
        addSortAction (toolBarManager);
    }

    /**
     * Idempotent: the action is created and added once, with its checked state taken from the
     * preference.
     */
    public void addSortAction (IToolBarManager toolBarManager)
    {
        if (sortAction == null)
        {
            sortAction = new SortAction ();
            sortAction.setId ("com.obvivex.plugins.editor.actions.SortAction");
            sortAction.setChecked (ObvivexEditorPlugin.getDefault ().getPreferenceStore ().getBoolean (
                "obvivex.outlinesort.enabled"));
            toolBarManager.add (sortAction);
        }
    }

    /**
     * Removes the action by ID and clears the field, so addSortAction can add it again later.
     */
    public void removeSortAction (IToolBarManager toolBarManager)
    {
        if (sortAction != null)
        {
            toolBarManager.remove (sortAction.getId ());
            sortAction = null;
        }
    }

    public void setInput (IsFragment program)
    {
        input = program;
        update ();
    }

    /**
     * Default root set is the input alone, or null when there is no input; subclasses may supply
     * other roots.
     */
    protected IsFragment [] getRootNodes (IsFragment input)
    {
        if (input != null)
        {
        	return new IsFragment [] { input };
        }
        return null;
    }

    /**
     * Does nothing before the viewer exists. Redraw is suspended while the input is replaced. Type
     * 1 sets the auto-expand level to 3 and type 6 sets it to 5; other types keep the previous
     * level.
     */
    public void update ()
    {
        TreeViewer viewer = getTreeViewer ();

        if (viewer != null)
        {
            if (input != null)
            {
                Control control = viewer.getControl ();
                if (control != null && !control.isDisposed ())
                {
                    control.setRedraw (false);
                    if (input.getType () == 1)
                    {
                        viewer.setAutoExpandLevel (3);
                    }
                    else if (input.getType() == 6)
                    {
                    	viewer.setAutoExpandLevel (5);
                    }
                    // The wrapper makes the root fragments themselves the top-level nodes, because
                    // getElements returns the RootObject's children.
                    viewer.setInput (new RootObject (getRootNodes (input)));
                    control.setRedraw (true);
                }
            }
            else
            {
                Control control = viewer.getControl ();
                if (control != null && !control.isDisposed ())
                {
                    control.setRedraw (false);
                    // A RootObject with null children yields an empty tree.
                    viewer.setInput (new RootObject (null));
                    control.setRedraw (true);
                }
            }
        }
    }

    private static class MyContentProvider implements ITreeContentProvider
    {

        /**
         * Read from the preference when the provider is created; after that the preference
         * listener updates it.
         */
        boolean sort = ObvivexEditorPlugin.getDefault ().getPreferenceStore ().getBoolean (
            "obvivex.outlinesort.enabled");

        /**
         * Root children are sorted on a copy, so the RootObject's own array is never reordered.
         * Arrays.sort uses the fragments' natural order. Fragments sort their own children when
         * given the flag. A RootObject with null children, or any other element type, yields an
         * empty array.
         */
        public Object [] getChildren (Object parentElement)
        {
            if (parentElement instanceof RootObject)
            {
                RootObject io = (RootObject) parentElement;
                if (io.children != null)
                {
                    IsFragment [] Return;
                    if (sort && io.children.length > 1)
                    {
                        Return = new IsFragment [io.children.length];
                        System.arraycopy (io.children, 0, Return, 0, Return.length);
                        Arrays.sort (Return);
                    }
                    else
                    {
                        Return = io.children;
                    }
                    return Return;
                }
            }
            else if (parentElement instanceof IsFragment)
            {
                return ((IsFragment) parentElement).getChildren (sort);
            }
            return new Object [0];
        }

        public Object getParent (Object element)
        {
            if (element instanceof IsFragment)
            {
                return ((IsFragment) element).getParent ();
            }
            return null;
        }

        /**
         * Agrees with getChildren: a root has children only when its array is non-null and
         * non-empty.
         */
        public boolean hasChildren (Object element)
        {
            if (element instanceof RootObject)
            {
                if (((RootObject) element).children != null && ((RootObject) element).children.length > 0)
                {
                    return true;
                }
                return false;
            }
            else if (element instanceof IsFragment)
            {
                return ((IsFragment) element).hasChildren ();
            }
            return false;
        }

        /**
         * The viewer input is a RootObject, so the top-level elements are its children.
         */
        public Object [] getElements (Object inputElement)
        {
            return getChildren (inputElement);
        }

        public void dispose ()
        {
        }

        public void inputChanged (Viewer viewer, Object oldInput, Object newInput)
        {
        }
    }

    /**
     * Takes text and image from the fragment and falls back to the default label for other
     * elements.
     */
    private static class MyLabelProvider extends LabelProvider
    {

        public Image getImage (Object element)
        {
            if (element instanceof IsFragment)
            {
                return ((IsFragment) element).getImage ();
            }
            return super.getImage (element);
        }

        public String getText (Object element)
        {
            if (element instanceof IsFragment)
            {
                return ((IsFragment) element).getText ();
            }
            return super.getText (element);
        }
    }

    private static class MyDecoratingLabelProvider extends DecoratingLabelProvider
    {

        MyDecoratingLabelProvider (ILabelProvider lp, ILabelDecorator ld)
        {
            super (lp, ld);
        }

        public Font getFont (Object element)
        {
            return super.getFont (element);
        }

        public Color getForeground (Object element)
        {
            return super.getForeground (element);
        }
    }

    /**
     * Returns images and text unchanged and keeps no listeners. isLabelProperty is always false,
     * so property changes never cause a relabel.
     */
    private static class MyLabelDecorator implements ILabelDecorator
    {

        public Image decorateImage (Image image, Object element)
        {
            return image;
        }

        public String decorateText (String text, Object element)
        {
            return text;
        }

        public void addListener (ILabelProviderListener listener)
        {
        }

        public void dispose ()
        {
        }

        public boolean isLabelProperty (Object element, String property)
        {
            return false;
        }

        public void removeListener (ILabelProviderListener listener)
        {
        }
    }

    /**
     * Viewer input wrapper; children may be null when there is no input.
     */
    protected static class RootObject
    {

        IsFragment [] children;

        RootObject (IsFragment [] childs)
        {
            children = childs;
        }
    }
}
