/*
 * Lets the user create a line breakpoint, or change only the enabled state of an existing one, and
 * returns it through getBreakpoint after OK. A nested dialog lists open workspace projects of one
 * nature in a lazily filled tree, running from each project's source folder down to its files, and
 * hands the chosen file back through its selection field. In create mode the file and line start
 * from the active editor's caret. OK then checks the line, the file and the debug target before it
 * builds the breakpoint. In edit mode OK raises a marker attribute around the change of enabled
 * state.
 */
package com.obvivex.plugins.editor.dialogs;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.debug.ObvivexBreakpoint;
import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.obvivex.plugins.editor.util.PluginUtilities;

import java.util.ArrayList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public class BreakpointDialog extends Dialog {

    /**
     * Dialog used to select a source file.
     */
    static class SourceFileSelectionDialog extends Dialog {
        Tree tree;
        /**
         * Holds the file given at construction until OK is pressed on a file item. The outer
         * dialog reads it after open() returns, so Cancel, or OK on a project or folder, leaves
         * the initial file, which may be null.
         */
        private IFile selection;

        SourceFileSelectionDialog(Shell shell, IFile file) {
            super(shell);
            selection = file;
        }

        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell
                    .setText(VresourceBundle.getString("select_src_file_title"));
            newShell.setSize(400, 500);
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite composite = (Composite) super.createDialogArea(parent);
            composite.setLayout(new FillLayout());
            tree = new Tree(composite, SWT.SINGLE | SWT.BORDER
                    | SWT.VIRTUAL);
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            // Filled once, before the tree's item count is set, and its order fixes the order of
            // the top-level items, because the SetData listener looks projects up by item index.
            final ArrayList<IProject> projects = new ArrayList<IProject>();
            try {
                IProject[] tmp = root.getProjects();
                // The catch is outside the loop, so a CoreException from one project stops the
                // scan there, and the projects already added stay listed.
                String iscobolNatureId = "com.obvivex.plugins.editor.ObvivexEditor.ObvivexNature";
                for (int i = 0; i < tmp.length; i++) {
                    // Only open projects that carry this nature are listed.
                    if (tmp[i].isOpen() && tmp[i].getNature(iscobolNatureId) != null) {
                        projects.add(tmp[i]);
                    }
                }
            } catch (CoreException ce) {
            }
            // the tree is virtual: items are filled in lazily
            tree.addListener(SWT.SetData, new Listener() {
                // Each item is filled from its parent's data. A top-level item gets its project, a
                // project's single child gets the source folder, and any deeper item gets the
                // member at the same index in its parent container.
                public void handleEvent(Event event) {
                    TreeItem item = (TreeItem) event.item;
                    TreeItem parentItem = item.getParentItem();
                    if (parentItem != null) {
                        IContainer data = (IContainer) parentItem.getData();
                        // When the source folder is the project itself, or cannot be found, the
                        // child shows "source" instead of a folder name.
                        if (data instanceof IProject) {
                            IContainer sourceFolder = null;
                            try {
                                sourceFolder = PluginUtilities
                                        .getSourceFolder((IProject) data);
                            } catch (CoreException ce) {
                            }
                            if (sourceFolder != null) {
                                if (sourceFolder != data) {
                                    item.setText(sourceFolder.getName());
                                } else {
                                    item.setText("source");
                                }
                            } else {
                                item.setText("source");
                            }
                            item.setImage(ObvivexEditorPlugin.getDefault()
                                    .getImageProvider().getImage(
                                            "/sourcefolder.gif"));
                            // With no source folder the item keeps no data and no children, so it
                            // cannot be expanded and can never be taken as a file.
                            if (sourceFolder != null) {
                                item.setData(sourceFolder);
                                try {
                                    item
                                            .setItemCount(sourceFolder
                                                    .members().length);
                                } catch (CoreException ce) {
                                }
                            }
                        } else {
                            // The item's position under its parent indexes members(), which is
                            // queried again for every item. Folders get their own member count so
                            // they can expand further, and files get no children.
                            int idx = parentItem.indexOf(item);
                            try {
                                IResource resource = data.members()[idx];
                                item.setText(resource.getName());
                                item.setData(resource);
                                if (resource instanceof IFolder) {
                                    item.setImage(ObvivexEditorPlugin.getDefault()
                                            .getImageProvider().getImage(
                                                    "/folder.gif"));
                                    item.setItemCount(((IFolder) resource)
                                            .members().length);
                                } else {
                                    item.setImage(ObvivexEditorPlugin.getDefault()
                                            .getImageProvider().getImage(
                                                    "/source.gif"));
                                }
                            } catch (CoreException ce) {
                            }
                        }
                    } else {
                        // Root items map onto projects by index, so the third root item shows
                        // projects.get(2), and each root item gets exactly one child.
                        int idx = tree.indexOf(item);
                        IProject project = projects.get(idx);
                        item.setText(project.getName());
                        item.setImage(ObvivexEditorPlugin.getDefault().getImageProvider()
                                .getImage("/prj.gif"));
                        item.setData(project);
                        item.setItemCount(1);
                    }
                }
            });
            // The root items appear only once this count is set, after the listener is attached.
            // With no matching project the tree stays empty.
            tree.setItemCount(projects.size());
            if (selection != null) {
                selectFile(tree.getItems(), selection.getFullPath());
            }
            return composite;
        }

        /**
         * Walks one tree level per path segment and compares each segment with the text shown on
         * the items. For /Proj/src/a.cbl it finds "Proj", recurses into that item's children with
         * src/a.cbl, then with a.cbl, and selects that item. The first item whose text matches
         * decides the result, and false means nothing was selected.
         */
        private boolean selectFile(TreeItem[] items, IPath path) {
            for (int i = 0; i < items.length; i++) {
                if (items[i].getText().equals(path.segment(0))) {
                    if (path.segmentCount() == 1) {
                        // found it
                        tree.setSelection(items[i]);
                        return true;
                    } else {
                        return selectFile(items[i].getItems(), path
                                .removeFirstSegments(1));
                    }
                }
            }
            return false;
        }

        /**
         * Only a selected file item replaces the selection. A project or folder item, or no
         * selection at all, keeps the previous value, and the dialog closes either way.
         */
        @Override
        protected void okPressed() {
            if (tree.getSelectionCount() > 0
                    && tree.getSelection()[0].getData() instanceof IFile) {
                selection = (IFile) tree.getSelection()[0].getData();
            }
            super.okPressed();
        }
    }

    private Text lineTxt;
    private Text fileTxt;
    private Button browseBtn;
    private Button enBtn;
    private String title;
    /**
     * Null means create mode, and in that mode it stays null until OK builds a breakpoint.
     * Otherwise it is the breakpoint being edited.
     */
    private ObvivexBreakpoint breakpoint;
    private boolean modified;
    /**
     * Used only in create mode. It is set from the active editor or from the browse dialog, never
     * typed, because fileTxt is read-only.
     */
    private IFile file; // the currently selected file

    /**
     * Dialog for creating or editing breakpoints.
     */
    public BreakpointDialog(Shell shell, String title, ObvivexBreakpoint def) {
        super(shell);
        this.title = title;
        breakpoint = def;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(title);
    }

    public ObvivexBreakpoint getBreakpoint() {
        return breakpoint;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        // main composite, containing all dialog components
        GridLayout gl = new GridLayout();
        gl.numColumns = 1;
        composite.setLayout(gl);
        // a group to contain the line, file and enabled fields
        Group gr = new Group(composite, SWT.NONE);
        gl = new GridLayout();
        gl.numColumns = 3;
        gr.setLayout(gl);
        Label lineLbl = new Label(gr, SWT.NONE);
        lineLbl.setText(VresourceBundle.getString("set_at_line_lbl"));
        lineTxt = new Text(gr, SWT.BORDER);
        GridData gd = new GridData();
        gd.widthHint = 60;
        gd.horizontalSpan = 2;
        lineTxt.setLayoutData(gd);
        Label fileLbl = new Label(gr, SWT.NONE);
        fileLbl.setText(VresourceBundle.getString("filename_lbl"));
        fileTxt = new Text(gr, SWT.BORDER);
        gd = new GridData();
        gd.widthHint = 220;
        fileTxt.setLayoutData(gd);
        browseBtn = new Button(gr, SWT.PUSH);
        browseBtn.setText(VresourceBundle.getString("browse_lbl"));
        browseBtn.addSelectionListener(new SelectionAdapter() {
            // The browse dialog opens at the current file, and its selection is read whichever
            // button closed it. Since Cancel leaves that starting file, only a newly chosen file
            // changes file and the shown name.
            public void widgetSelected(SelectionEvent e) {
                SourceFileSelectionDialog sfsd = new SourceFileSelectionDialog(
                        getShell(), file);
                sfsd.open();
                if (sfsd.selection != null) {
                    file = sfsd.selection;
                    fileTxt.setText(file.getName());
                }
            }
        });
        enBtn = new Button(gr, SWT.CHECK);
        enBtn.setText(VresourceBundle.getString("enabled_lbl"));
        gd = new GridData();
        gd.horizontalSpan = 3;
        enBtn.setLayoutData(gd);
        // In edit mode the line and file are fixed and the browse button is hidden, so only the
        // enabled check box affects OK.
        if (breakpoint != null) {
            // set initial values based on breakpoint
            try {
                enBtn.setSelection(breakpoint.isEnabled());
            } catch (CoreException ce) {
            }
            lineTxt.setText("" + breakpoint.getLineNumber());
            lineTxt.setEditable(false);
            fileTxt.setText(breakpoint.getMarker().getResource().getName());
            browseBtn.setVisible(false);
        } else {
            // In create mode the breakpoint starts enabled, and the file and caret line come from
            // the active editor when it has a file input.
            enBtn.setSelection(true);
            ObvivexEditor ed = PluginUtilities.getActiveObvivexEditor();
            if (ed != null && ed.getFileEditorInput() != null) {
                file = ed.getFileEditorInput().getFile();
                fileTxt.setText(file.getName());
                // set the line offset
                int caretPos = ed.getViewer().getTextWidget().getCaretOffset();
                try {
                    // getLineOfOffset counts from 0, so a caret in the third line gives 2, which
                    // is shown as 3. On a BadLocationException the field stays empty, and OK's
                    // line check rejects it.
                    lineTxt.setText(Integer.toString(ed.getViewer()
                            .getDocument().getLineOfOffset(caretPos) + 1));
                } catch (BadLocationException e1) {
                }
            }
        }
        fileTxt.setEditable(false);
        return composite;
    }

    /**
     * Accepts only text that parses as a positive int. "12" passes, while "0", "-3", "", "1.5" and
     * values beyond Integer.MAX_VALUE fail.
     */
    private boolean checkLineNumber() {
        try {
            int val = Integer.parseInt(lineTxt.getText());
            if (val <= 0) {
                return false;
            }
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    private void logError(String msg) {
        MessageBox mb = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
        mb.setText(getShell().getText());
        mb.setMessage(msg);
        mb.open();
    }

    /**
     * An early return keeps the dialog open for correction, and reaching super.okPressed closes
     * it. A CoreException skips the rest of the branch, but the dialog still closes.
     */
    @Override
    protected void okPressed() {
        try {
            // The skip attribute is raised before setEnabled and lowered after it, so the enabled
            // change happens while the attribute is true.
            if (breakpoint != null) {
                // change the enabled state of the breakpoint
                setModified();
                breakpoint.setEnabled(enBtn.getSelection());
                // re-enable the event that was disabled when we set the
                // modified property to true
                breakpoint.getMarker().setAttribute(
                        "SKIP_EVENT", false);
            } else {
                // The checks run in a fixed order, line, then file, then the debug target. This
                // ensures the parse below cannot fail and that file is non-null when the target is
                // asked.
                if (!checkLineNumber()) {
                    logError(VresourceBundle
                            .getString("line_no_invalid_value_msg"));
                    return;
                }
                int lineNumber = Integer.parseInt(lineTxt.getText());
                if (file == null) {
                    logError(VresourceBundle.getString("set_filename_msg"));
                    return;
                }
                if (!ObvivexDebugTarget.canToggleLineBreakpoints(file,
                        lineNumber)) {
                    // The message ends with the line and the file name, for example "... 12, file
                    // 'a.cbl'".
                    logError(VresourceBundle.getString("no_verb_at_line_msg")
                            + " " + lineNumber + ", file '" + file.getName()
                            + "'");
                    return;
                }
                IWorkbenchPage page = PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow().getActivePage();
                // An open ObvivexEditor on the same file is passed to the new breakpoint, when
                // there is one; otherwise null is passed. Only the first match is used.
                IEditorReference[] editors = page.findEditors(
                        new FileEditorInput(file), ObvivexEditor.ID,
                        IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
                // getEditor(false) does not restore an editor that is not yet instantiated, so it
                // can return null, which is passed on as no editor.
                ObvivexEditor ed = editors.length > 0 ? (ObvivexEditor) editors[0]
                        .getEditor(false)
                        : null;
                breakpoint = new ObvivexBreakpoint(file, lineNumber, ed);
            }
        } catch (CoreException ce) {
        }
        super.okPressed();
    }

    /**
     * Needs the edit-mode breakpoint. A CoreException from setting the attribute propagates to
     * okPressed, which catches it.
     */
    private void setModified() throws CoreException {
        if (!modified) {
            // this is to disable line breakpoint trigger when changing
            // breakpoint's properties
            breakpoint.getMarker().setAttribute(
                    "SKIP_EVENT", true);
        }
        modified = true;
    }

}
