/*
 * Runs the workbench in the obviVex perspective with automatic build off, and puts both back
 * afterwards from the two saved fields. The tests drive the navigator, the change-mode pulldown,
 * the project popup and the lightweight decorator the way events would. They check both the
 * in-memory setting mode and the one saved in .vcoboloptions. The rename test moves and deletes
 * files one step at a time, waiting between steps for the workspace's change report.
 */
package com.obvivex.plugins.editor.tests;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDecorationContext;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.ObvivexNatureExt;
import com.obvivex.plugins.editor.util.ImageProvider;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.obvivex.plugins.editor.views.ObvivexNavigator;

/**
 * The obviVex perspective with its navigator, toolbar pulldown and project popup, the resource
 * decorator, and per-file settings following a renamed source file.
 */
public class WorkbenchPartsTest
{
	/**
	 * Used both to open the navigator and to check it is visible in the perspective.
	 */
	private static final String NAVIGATOR = "com.obvivex.plugins.editor.views.ObvivexNavigator";
	/**
	 * Stored value of a switched-on option; setting -wu to it on one file gives that file settings
	 * of its own.
	 */
	private static final String T = "___obvivex.option.true";
	private static boolean autoBuilding;
	private static IPerspectiveDescriptor perspective;

	@BeforeClass
	public static void obvivexPerspective() throws Exception
	{
		// autoBuild returns the former state, which restore() writes back.
		autoBuilding = TestUtil.autoBuild(false);
		perspective = TestUtil.page().getPerspective();
		TestUtil.page().setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId("ObvivexPerspective"));
	}

	@AfterClass
	public static void restore() throws Exception
	{
		// Editors are closed unsaved so none stays on a file of the projects about to be deleted.
		TestUtil.page().closeAllEditors(false);
		// A folder, not a project, so the change-mode pulldown lets go of the projects deleted next.
		navigator(TestUtil.cobolProject("WbNav").getFolder("source"));
		// Removes every project this class makes: WbNav, WbPulldown, WbPopup, WbDecor and
		// WbRename.
		Widgets.deleteProjects("Wb");
		TestUtil.autoBuild(autoBuilding);
		TestUtil.page().setPerspective(perspective);
	}

	private static ObvivexNavigator navigator(IResource select) throws Exception
	{
		ObvivexNavigator nav = (ObvivexNavigator) TestUtil.page().showView(NAVIGATOR);
		// The refresh lets files just written appear in the tree before they are selected; the
		// spin lets the selection events run.
		nav.getTreeViewer().refresh();
		nav.selectReveal(new StructuredSelection(select));
		TestUtil.spin(100);
		return nav;
	}

	private static String savedMode(IProject p) throws Exception
	{
		// Reads the saved options file, so the assertions check the persisted mode and not only
		// the in-memory one.
		return ObvivexNatureExt.loadOptions(p.getFile(".vcoboloptions").getContents()).getCurrentMode();
	}

	@Test
	public void perspectiveLaysOutViewsAndShortcuts() throws Exception
	{
		IWorkbenchPage page = TestUtil.page();
		assertEquals("ObvivexPerspective", page.getPerspective().getId());
		for (String v : new String[] { NAVIGATOR, IPageLayout.ID_OUTLINE, IPageLayout.ID_PROBLEM_VIEW })
			assertTrue(v, page.isPartVisible(page.findView(v)));
		IViewReference console = page.findViewReference("org.eclipse.ui.console.ConsoleView");
		assertNotNull(console);
		// The console view is part of the layout but stacked, so it exists yet is not visible.
		assertFalse("console stacked behind problems", page.isPartVisible(console.getPart(false)));
		// Compared as lists, so the order of the new-wizard shortcuts matters too.
		assertEquals(Arrays.asList("ObvivexNewWizard", "ObvivexNewProgramWizard", "ObvivexNewCopyfileWizard",
			"ObvivexNewLinkedFilesWizard", "org.eclipse.ui.wizards.new.folder", "org.eclipse.ui.wizards.new.file",
			"org.eclipse.ui.editors.wizards.UntitledTextFileWizard"), Arrays.asList(page.getNewWizardShortcuts()));
		assertTrue(Arrays.asList(page.getShowViewShortcuts()).contains(IPageLayout.ID_PROBLEM_VIEW));
		assertTrue(Arrays.asList(page.getPerspectiveShortcuts()).contains("org.eclipse.debug.ui.DebugPerspective"));
		assertNotNull(changeModeTool());
	}

	@Test
	public void navigatorShowsFolderAndFileRoles() throws Exception
	{
		IProject p = TestUtil.cobolProject("WbNav");
		IFile prog = TestUtil.write(p.getFile("source/prog.cbl"), "       PROGRAM-ID. PROG.\n");
		IFile copy = TestUtil.write(p.getFile("cpy/rec.cpy"), "       01 REC PIC X.\n");
		IFile err = TestUtil.write(p.getFile("errs/prog.err"), "");
		// The decorating wrapper is removed so that the plain images can be compared by identity
		// with the image provider's.
		ILabelProvider labels = ((DecoratingLabelProvider) navigator(p).getTreeViewer().getLabelProvider()).getLabelProvider();
		ImageProvider images = ObvivexEditorPlugin.getDefault().getImageProvider();
		Object[][] expected = { { p, "/prj.gif" }, { p.getFolder("source"), "/sourcefolder.gif" },
			{ p.getFolder("cpy"), "/copyfolder.gif" }, { p.getFolder("output"), "/outputfolder.gif" },
			{ p.getFolder("list"), "/listfolder.gif" }, { p.getFolder("errs"), "/errfolder.gif" }, { prog, "/source.gif" },
			{ copy, "/copy.gif" }, { err, "/err.gif" } };
		for (Object[] e : expected)
			assertSame(e[0].toString(), images.getImage((String) e[1]), labels.getImage(e[0]));
		// Only checks that logs is not drawn as a source folder.
		assertNotSame(images.getImage("/sourcefolder.gif"), labels.getImage(p.getFolder("logs")));
	}

	@Test
	public void navigatorOpensTextFilesOfTheSourceFolderInTheCobolEditor() throws Exception
	{
		IProject p = TestUtil.cobolProject("WbNav");
		IFile text = TestUtil.write(p.getFile("source/notes.txt"), "       DISPLAY 'X'.\n");
		ObvivexNavigator nav = navigator(text);
		nav.setFocus();
		// DefaultSelection is what a double-click or Enter sends; the editor may open later, hence
		// the wait.
		nav.getTreeViewer().getTree().notifyListeners(SWT.DefaultSelection, new Event());
		try
		{
			assertTrue(TestUtil.waitUntil(() -> TestUtil.page().getActiveEditor() instanceof ObvivexEditor, 5000));
			assertEquals(text, TestUtil.page().getActiveEditor().getEditorInput().getAdapter(IFile.class));
		}
		finally
		{
			TestUtil.page().closeAllEditors(false);
		}
	}

	@Test
	public void toolbarPulldownSwitchesTheSelectedProjectsMode() throws Exception
	{
		IProject p = TestUtil.cobolProject("WbPulldown");
		navigator(p).setFocus();
		ToolItem tool = changeModeTool();
		IAction action = ((ActionContributionItem) tool.getData()).getAction();
		// The pulldown is built for the selected project; "*" marks the checked item, so a new
		// project is expected to be in Debug.
		Menu menu = action.getMenuCreator().getMenu(tool.getParent());
		List<String> items = new ArrayList<>();
		MenuItem release = null;
		for (MenuItem i : menu.getItems())
		{
			items.add(i.getText() + (i.getSelection() ? "*" : ""));
			if (i.getText().equals("Release"))
				release = i;
		}
		assertEquals(Arrays.asList("Debug*", "Release"), items);
		// notifyListeners does not change the item's state, so the selection is set first, as a
		// real click would.
		release.setSelection(true);
		release.notifyListeners(SWT.Selection, new Event());
		assertEquals("Release", PluginUtilities.getCurrentSettingMode(p));
		assertEquals("Release", savedMode(p));
	}

	@Test
	public void projectPopupSetsTheCurrentMode() throws Exception
	{
		IProject p = TestUtil.cobolProject("WbPopup");
		ObvivexNavigator nav = navigator(p);
		nav.setFocus();
		Menu menu = nav.getTreeViewer().getTree().getMenu();
		// The items are read only after Show, since a popup menu filled on showing has no items
		// before it.
		menu.notifyListeners(SWT.Show, new Event());
		MenuItem change = null;
		for (MenuItem i : menu.getItems())
			if (i.getText().startsWith("Change Setting Mode"))
				change = i;
		assertNotNull(change);
		// Registered before the click because the modal dialog blocks inside clickOpening; the
		// timer runs in the dialog's event loop. The title is the project name plus " - Set
		// Current Mode".
		Widgets.onShell("WbPopup - Set Current Mode", d -> {
			Widgets.click(Widgets.button(d, "Release"));
			Widgets.ok(d);
		});
		Widgets.clickOpening(change);
		// Ends the show cycle the Show event started.
		menu.notifyListeners(SWT.Hide, new Event());
		assertEquals("Release", PluginUtilities.getCurrentSettingMode(p));
		assertEquals("Release", savedMode(p));
	}

	@Test
	public void decoratorOverlaysTheWorstProblemAndMarksOwnSettings() throws Exception
	{
		IProject p = TestUtil.cobolProject("WbDecor");
		IFile a = TestUtil.write(p.getFile("source/a.cbl"), "       PROGRAM-ID. A.\n");
		IFile b = TestUtil.write(p.getFile("source/b.cbl"), "       PROGRAM-ID. B.\n");
		// a has only a warning; b has an error and an info, so its worst problem is the error; the
		// project takes b's error. cpy has neither markers nor settings and gets nothing.
		marker(a, "ObvivexWarningMarker", IMarker.SEVERITY_WARNING);
		marker(b, "ObvivexErrorMarker", IMarker.SEVERITY_ERROR);
		marker(b, "ObvivexInfoMarker", IMarker.SEVERITY_INFO);
		// Own settings on a give it the "*" prefix.
		PluginUtilities.setPersistentProperty(a, "Debug", "-wu", T);
		ILightweightLabelDecorator decorator = PlatformUI.getWorkbench().getDecoratorManager()
			.getLightweightLabelDecorator("com.obvivex.plugins.editor.resourcedecorator");
		ImageProvider images = ObvivexEditorPlugin.getDefault().getImageProvider();
		ImageDescriptor warning = images.getDescriptor(ImageProvider.WARNING_OVR_IMAGE);
		ImageDescriptor error = images.getDescriptor(ImageProvider.ERROR_OVR_IMAGE);
		// Traced: addPrefix puts "*" at index 0 and addOverlay appends the warning, giving ["*",
		// warning].
		assertEquals(Arrays.asList("*", warning), decorate(decorator, a));
		assertEquals(Arrays.asList(error), decorate(decorator, b));
		assertEquals(Arrays.asList(error), decorate(decorator, p));
		assertEquals(Arrays.asList(), decorate(decorator, p.getFolder("cpy")));
	}

	private static void marker(IFile f, String type, int severity) throws Exception
	{
		// Marker type ids are the editor id followed by the short type name.
		f.createMarker("com.obvivex.plugins.editor.ObvivexEditor." + type).setAttribute(IMarker.SEVERITY, severity);
	}

	/** The prefixes and overlays the decorator adds to the element. */
	private static List<Object> decorate(ILightweightLabelDecorator decorator, Object element)
	{
		List<Object> added = new ArrayList<>();
		decorator.decorate(element, new IDecoration()
		{
			public void addPrefix(String prefix)
			{
				// Prefixes go to the front and suffixes and overlays to the back, so the list
				// reads in display order.
				added.add(0, prefix);
			}

			public void addSuffix(String suffix)
			{
				added.add(suffix);
			}

			public void addOverlay(ImageDescriptor overlay)
			{
				added.add(overlay);
			}

			public void addOverlay(ImageDescriptor overlay, int quadrant)
			{
				// An overlay in any other quadrant fails the test.
				assertEquals(IDecoration.BOTTOM_LEFT, quadrant);
				added.add(overlay);
			}

			// Colours, font and context are not checked.
			public void setForegroundColor(Color color)
			{
			}

			public void setBackgroundColor(Color color)
			{
			}

			public void setFont(Font font)
			{
			}

			public IDecorationContext getDecorationContext()
			{
				return null;
			}
		});
		return added;
	}

	@Test
	public void renamedOrMovedSourceFileKeepsItsSettingsAndADeletedOneDropsThem() throws Exception
	{
		IProject p = TestUtil.cobolProject("WbRename");
		IFile a = TestUtil.write(p.getFile("source/a.cbl"), "       PROGRAM-ID. A.\n");
		// Target folder for the later move to sub/c.cbl.
		p.getFolder("source/sub").create(true, true, null);
		PluginUtilities.setPersistentProperty(a, "Debug", "-wu", T);
		// Saves the options so the file holds a.cbl's entry before it is renamed.
		PluginUtilities.saveProjectOptions(p);
		// Waiting after each change makes the workspace report each rename or move separately.
		preBuild();
		// A relative path is resolved against the file's parent, so this yields source/b.cbl.
		a.move(new Path("b.cbl"), true, null);
		preBuild();
		IFile b = p.getFile("source/b.cbl");
		assertNotNull(PluginUtilities.getSettingList(b, false));
		b.move(new Path("sub/c.cbl"), true, null);
		preBuild();
		IFile c = p.getFile("source/sub/c.cbl");
		assertEquals(T, PluginUtilities.getSettingList(c, false).getProperty("Debug", "-wu"));
		// The old locations keep no settings.
		assertNull(PluginUtilities.getSettingList(a, false));
		assertNull(PluginUtilities.getSettingList(b, false));
		// The options file is rewritten later, so it is polled; it must name the new full path and
		// no longer mention b.cbl.
		assertTrue(TestUtil.waitUntil(() -> options(p).contains("/WbRename/source/sub/c.cbl") && !options(p).contains("b.cbl"), 5000));
		// one change renaming c.cbl to a0.cbl (before it) and adding e.cbl (after it): e.cbl gets nothing
		c.move(new Path("a0.cbl"), true, null);
		TestUtil.write(p.getFile("source/sub/e.cbl"), "       PROGRAM-ID. E.\n");
		preBuild();
		assertNull(PluginUtilities.getSettingList(p.getFile("source/sub/e.cbl"), false));
		IFile a0 = p.getFile("source/sub/a0.cbl");
		assertEquals(T, PluginUtilities.getSettingList(a0, false).getProperty("Debug", "-wu"));
		// Deleting drops the settings both in memory and in the saved file.
		a0.delete(true, null);
		preBuild();
		assertNull(PluginUtilities.getSettingList(a0, false));
		assertTrue(TestUtil.waitUntil(() -> !options(p).contains("a0.cbl"), 5000));
	}

	private static String options(IProject p)
	{
		try
		{
			// A missing or unreadable file gives "", so the polling continues instead of throwing.
			return new String(p.getFile(".vcoboloptions").getContents().readAllBytes());
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/** Lets the workspace send its PRE_BUILD report of the changes so far (auto-build off or on). */
	private static void preBuild()
	{
		// The short spin lets the auto-build job be scheduled before its family is found empty.
		TestUtil.spin(50);
		assertTrue(TestUtil.waitUntil(() -> Job.getJobManager().find(ResourcesPlugin.FAMILY_AUTO_BUILD).length == 0, 10000));
	}

	/** The tool item of the change-mode pulldown of action set com.obvivex.editor.ChangeModeActionSet. */
	private static ToolItem changeModeTool()
	{
		// Searches every toolbar of the window depth first; null means the action set is not
		// shown, which the perspective test asserts against.
		for (ToolBar bar : Widgets.all(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ToolBar.class, b -> true))
			for (ToolItem i : bar.getItems())
				if (i.getData() instanceof ActionContributionItem
					&& "com.obvivex.plugins.editor.actions.ChangeModeWindowActionDelegate".equals(((ActionContributionItem) i.getData()).getId()))
					return i;
		return null;
	}
}
