/*
 * Builds the starting workbench layout for this perspective. It registers action sets, Show View
 * shortcuts, New wizard shortcuts and a perspective shortcut. It then splits three folders off the
 * editor area and fills them with views. Each folder splits the space the editor area holds when
 * that folder is created, so the order of the createFolder calls decides the final arrangement.
 */
package com.obvivex.plugins.editor;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Represents the ObvivexPerspective.
 */
public class ObvivexPerspective implements IPerspectiveFactory {
    /** 
     * the ID of the ObvivexPerspective. 
     */
    public static final String ID = "ObvivexPerspective";

    /** (non-Javadoc)
     * @see org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui.IPageLayout)
     */
    public void createInitialLayout(IPageLayout layout) {
        // The editor area id is the reference part that every folder below is placed against.
        String editorArea = layout.getEditorArea();

        layout.addActionSet("org.eclipse.debug.ui.breakpointActionSet");
        layout.addActionSet("org.eclipse.debug.ui.launchActionSet");
        layout.addActionSet("com.obvivex.editor.ChangeModeActionSet");
        layout.addActionSet("com.obvivex.plugins.editor.ToolsActionSet");

        // These calls only add entries to the Show View menu. The views placed in folders further
        // down are what open with the perspective.
        layout.addShowViewShortcut("org.eclipse.ui.views.ProblemView");
        layout.addShowViewShortcut("org.eclipse.ui.views.ContentOutline");
        layout.addShowViewShortcut("org.eclipse.ui.console.ConsoleView");
        layout.addShowViewShortcut("org.eclipse.debug.ui.DebugView");
        layout.addShowViewShortcut("org.eclipse.debug.ui.BreakpointView");
        layout.addShowViewShortcut("org.eclipse.debug.ui.VariableView");
        layout.addShowViewShortcut("org.eclipse.pde.runtime.LogView");
        layout.addNewWizardShortcut("ObvivexNewWizard");
        layout.addNewWizardShortcut("ObvivexNewProgramWizard");
        layout.addNewWizardShortcut("ObvivexNewCopyfileWizard");
        layout.addNewWizardShortcut("ObvivexNewLinkedFilesWizard");
        layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.folder");
        layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.file");
        layout.addNewWizardShortcut(
                "org.eclipse.ui.editors.wizards.UntitledTextFileWizard");

        // The left folder takes 20% of the editor area's width.
        IFolderLayout left =
            layout.createFolder("left", IPageLayout.LEFT, 0.20f, editorArea);
        // A ratio of 0.75 keeps the top 75% for the editor, so this folder gets the lower 25%. It
        // spans only the width left after the left folder.
        IFolderLayout bottom =
            layout.createFolder(
                    "bottom",
                    IPageLayout.BOTTOM,
                    0.75f,
                    editorArea);
        // This folder is made last, so it splits what is left of the editor area. It takes 26% of
        // that width and sits above the bottom folder.
        IFolderLayout topRight =
            layout.createFolder(
                    "topRight",
                    IPageLayout.RIGHT,
                    0.74f,
                    editorArea);

            left.addView("com.obvivex.plugins.editor.views.ObvivexNavigator");
            topRight.addView("org.eclipse.ui.views.ContentOutline");
            // Views added to the same folder are stacked as tabs.
            bottom.addView("org.eclipse.ui.views.ProblemView");
            bottom.addView("org.eclipse.ui.console.ConsoleView");
            bottom.addView("org.eclipse.search.ui.views.SearchView");
            bottom.addView("org.eclipse.ui.views.BookmarkView");
            bottom.addView("org.eclipse.ui.views.TaskList");
            bottom.addView("org.eclipse.team.ui.GenericHistoryView");
            bottom.addView("org.eclipse.pde.runtime.LogView");

        layout.addActionSet("com.obvivex.editor.LicenseActionSet");
        layout.addPerspectiveShortcut("org.eclipse.debug.ui.DebugPerspective");

    }

}
