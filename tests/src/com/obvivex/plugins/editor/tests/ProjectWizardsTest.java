/*
 * Drives the COBOL project wizards the way a user would, through their registered descriptors,
 * then checks what they leave in the workspace. The New Project, New Program, New Copyfile and New
 * Linked Files wizards come from the new-wizard registry, and the settings export and import
 * wizards from their own registries. Each test opens one non-blocking WizardDialog with open(). It
 * fills or clicks widgets found through the Widgets and TestUtil helpers, calls performFinish, and
 * reads back the project's natures, folders, persistent properties and .vcoboloptions. Automatic
 * building is turned off for the whole class and restored afterwards, and close() disposes each
 * test's dialog and editors.
 */
package com.obvivex.plugins.editor.tests;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.ObvivexNatureExt;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.obvivex.plugins.editor.wizards.InvalidPropertyFileException;

/** File > New, Import and Export wizards of COBOL projects, as plugin.xml registers them. */
public class ProjectWizardsTest
{
	/**
	 * Set by open(); JUnit creates a new instance for each test, so this stays null in a test that
	 * opens no wizard.
	 */
	private WizardDialog dialog;
	private static boolean autoBuilding;

	/** No builds here (the builder has its own tests): new source files would start one. */
	@BeforeClass
	public static void noAutoBuild() throws Exception
	{
		// Keeps the setting TestUtil.autoBuild returns so restoreAutoBuild can put it back.
		autoBuilding = TestUtil.autoBuild(false);
	}

	@AfterClass
	public static void restoreAutoBuild() throws Exception
	{
		// Every project these tests create has a name starting with "Wiz", from WizPrj through
		// WizExpB.
		Widgets.deleteProjects("Wiz");
		TestUtil.autoBuild(autoBuilding);
	}

	@After
	public void close()
	{
		// Closes the last dialog the test opened; tests that open a second wizard close the first
		// one themselves.
		if (dialog != null)
			dialog.close();
		// false closes editors without saving, such as the one New Program opens.
		TestUtil.page().closeAllEditors(false);
	}

	/** Opens the registered wizard on a selection, without blocking, as the workbench does. */
	private IWizard open(IWizardDescriptor desc, Object selected) throws Exception
	{
		assertNotNull(desc);
		IWorkbenchWizard wizard = desc.createWizard();
		// A null selection becomes an empty selection, so the wizard sees no project.
		wizard.init(PlatformUI.getWorkbench(), selected == null ? StructuredSelection.EMPTY : new StructuredSelection(selected));
		dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// Without blocking, open returns at once and the test can drive the dialog's widgets on
		// the same thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return wizard;
	}

	private static IWizardDescriptor newWizard(String id)
	{
		return PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(id);
	}

	private static String text(IFile f) throws Exception
	{
		// ISO-8859-1 maps each byte to one char, so any file content decodes without error.
		return new String(f.getContents().readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void newProjectHasNaturesBuilderFoldersAndSavedOptions() throws Exception
	{
		IProject p = TestUtil.cobolProject("WizPrj");
		assertTrue(p.isOpen());
		// The order matters: the main nature comes first, then the extension nature.
		assertEquals(Arrays.asList(PluginUtilities.OBVIVEX_NATURE_ID, PluginUtilities.OBVIVEX_NATURE_EXT_ID),
			Arrays.asList(p.getDescription().getNatureIds()));
		ICommand[] spec = p.getDescription().getBuildSpec();
		// Exactly one builder is installed.
		assertEquals(1, spec.length);
		assertEquals("com.obvivex.plugins.editor.ObvivexEditor.ObvivexBuilder", spec[0].getBuilderName());
		for (String f : new String[] { "source", "cpy", "output", "list", "errs", "logs", "data", "resources" })
			assertTrue(f, p.getFolder(f).exists());
		assertTrue(p.getFile("resources/obvivex.properties").exists());
		String opts = text(p.getFile(".vcoboloptions"));
		assertTrue(opts, opts.contains("<string>sourcedir</string>") && opts.contains("<string>-od=</string>"));
		// A fresh project starts in Debug mode, and Release and Debug already carry their default
		// options.
		assertEquals("Debug", PluginUtilities.getCurrentSettingMode(p));
		assertEquals("cpy", PluginUtilities.getPersistentProperty(p, "Release", "-sp="));
		assertEquals("___obvivex.option.true", PluginUtilities.getPersistentProperty(p, "Debug", "-d"));
	}

	@Test
	public void newProjectTakesTheFoldersModesAndCurrentModeChosenOnItsPages() throws Exception
	{
		IWizard wizard = open(newWizard("ObvivexNewWizard"), null);
		// The first text on the starting page is the project name.
		TestUtil.firstText((Composite) wizard.getStartingPage().getControl()).setText("WizPages");
		IWizardPage folders = wizard.getStartingPage().getNextPage();
		dialog.showPage(folders);
		// the reserved source folder name disables Finish
		Text source = TestUtil.firstText((Composite) folders.getControl());
		source.setText("Translated");
		// Finish is found by the button id kept in its data rather than by its label.
		Button finish = Widgets.first(dialog.getShell(), Button.class, b -> Integer.valueOf(IDialogConstants.FINISH_ID).equals(b.getData()));
		// The folders page refuses "Translated" as a source folder, and Finish re-enables once the
		// name is changed to "src".
		assertFalse(finish.isEnabled());
		source.setText("src");
		assertTrue(finish.isEnabled());
		IWizardPage options = folders.getNextPage();
		dialog.showPage(options);
		Composite page = (Composite) options.getControl();
		Widgets.onShell("Add or Remove Modes", d -> {
			Widgets.onShell("Add Mode:", a -> {
				Widgets.first(a, Text.class, t -> true).setText("Test");
				Widgets.ok(a);
			});
			Widgets.clickOpening(Widgets.button(d, "Add..."));
			Widgets.press(d, IDialogConstants.CANCEL_ID);
		});
		Widgets.clickOpening(Widgets.first(page, Button.class, b -> "Add or Remove Modes".equals(b.getToolTipText())));
		// The title carries no project name, since the project does not exist yet.
		Widgets.onShell("Compile/Runtime options - Set Current Mode", d -> {
			Widgets.click(Widgets.button(d, "Release"));
			Widgets.ok(d);
		});
		Widgets.clickOpening(Widgets.first(page, Button.class, b -> "Change the current mode".equals(b.getToolTipText())));
		Widgets.onShell("New Environment Variable", v -> {
			Text[] nv = Widgets.all(v, Text.class, t -> true).toArray(new Text[0]);
			nv[0].setText("WIZVAR");
			nv[1].setText("1");
			Widgets.ok(v);
		});
		Widgets.clickOpening(Widgets.button(SettingsPagesTest.mode(page, "Debug"), "New..."));
		assertTrue(wizard.canFinish());
		assertTrue(wizard.performFinish());
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("WizPages");
		assertTrue(p.getFolder("src").exists());
		assertEquals("src", PluginUtilities.getPersistentProperty(p, "Default", "sourcedir"));
		assertEquals(Arrays.asList("Debug", "Default", "Release", "Test"), Arrays.asList(PluginUtilities.getSettingModes(p)));
		assertEquals("output", PluginUtilities.getPersistentProperty(p, "Test", "-od="));
		assertEquals("___obvivex.option.true", PluginUtilities.getPersistentProperty(p, "Test", "-d"));
		assertEquals("Release", PluginUtilities.getCurrentSettingMode(p));
		assertEquals("WIZVAR=1", PluginUtilities.getPersistentProperty(p, "Debug", "obvivex.prog.envvars0"));
		// The current mode is checked both as a property and as written into .vcoboloptions.
		assertEquals("Release", ObvivexNatureExt.loadOptions(p.getFile(".vcoboloptions").getContents()).getCurrentMode());
	}

	@Test
	public void newProjectWithoutNameCannotFinish() throws Exception
	{
		IWizard wizard = open(newWizard("ObvivexNewWizard"), null);
		// An empty name keeps Finish disabled and puts the page message below in place of an
		// error.
		TestUtil.firstText((Composite) wizard.getStartingPage().getControl()).setText("");
		assertFalse(wizard.canFinish());
		assertEquals("Project name must be specified", ((WizardPage) wizard.getStartingPage()).getMessage());
	}

	@Test
	public void newProgramGoesToTheSourceFolderAndOpensInTheCobolEditor() throws Exception
	{
		IProject p = TestUtil.cobolProject("WizPrg");
		IWizard wizard = open(newWizard("ObvivexNewProgramWizard"), p);
		WizardNewFileCreationPage page = (WizardNewFileCreationPage) wizard.getStartingPage();
		// With the project selected, the container defaults to its source folder and the file name
		// defaults to program1.cbl.
		assertEquals(new Path("/WizPrg/source"), page.getContainerFullPath());
		assertEquals("program1.cbl", page.getFileName());
		assertTrue(wizard.canFinish());
		assertTrue(wizard.performFinish());
		IFile f = p.getFile("source/program1.cbl");
		String src = text(f);
		// The template's PROGRAM-ID is the file name without its extension, upper-cased:
		// program1.cbl gives PROGRAM1.
		assertTrue(src, src.contains("       PROGRAM-ID. PROGRAM1.") && src.contains("       PROCEDURE DIVISION."));
		IEditorPart editor = TestUtil.page().getActiveEditor();
		assertTrue(editor instanceof ObvivexEditor);
		// Finish opens the new file in the COBOL editor, and the editor's input adapts to that
		// same IFile.
		assertEquals(f, editor.getEditorInput().getAdapter(IFile.class));
	}

	@Test
	public void newProgramOutsideTheSourceFolderIsRefused() throws Exception
	{
		IProject p = TestUtil.cobolProject("WizPrg");
		IWizard wizard = open(newWizard("ObvivexNewProgramWizard"), p);
		WizardNewFileCreationPage page = (WizardNewFileCreationPage) wizard.getStartingPage();
		// cpy is a project folder but not a source folder, so the page shows an error and Finish
		// stays disabled.
		page.setContainerFullPath(new Path("/WizPrg/cpy"));
		assertFalse(wizard.canFinish());
		assertTrue(page.getErrorMessage(), page.getErrorMessage().startsWith("The folder must be a source folder"));
	}

	@Test
	public void newCopyfileGoesToTheFirstCopyFolder() throws Exception
	{
		IProject p = TestUtil.cobolProject("WizCpy");
		IWizard wizard = open(newWizard("ObvivexNewCopyfileWizard"), p);
		WizardNewFileCreationPage page = (WizardNewFileCreationPage) wizard.getStartingPage();
		// The copyfile wizard defaults to the cpy folder rather than source.
		assertEquals(new Path("/WizCpy/cpy"), page.getContainerFullPath());
		page.setFileName("rec.cpy");
		assertTrue(wizard.performFinish());
		String src = text(p.getFile("cpy/rec.cpy"));
		// The copyfile template begins and ends with the SOURCE FORMAT directives.
		assertTrue(src, src.startsWith("       >>SOURCE FORMAT FREE") && src.endsWith("       >>SOURCE FORMAT PREVIOUS"));
	}

	@Test
	public void linkedFilesPointAtTheChosenExternalFilesAndOverwritesAreAsked() throws Exception
	{
		IProject p = TestUtil.cobolProject("WizLnk");
		File dir = Files.createTempDirectory("lnk").toFile();
		Files.writeString(new File(dir, "a.cpy").toPath(), "       01 A PIC X.\n");
		Files.writeString(new File(dir, "b.cpy").toPath(), "       01 B PIC X.\n");
		IWizard wizard = open(newWizard("ObvivexNewLinkedFilesWizard"), p);
		Composite page = (Composite) wizard.getStartingPage().getControl();
		// The first tree on the page is the destination tree, listing projects with their folders
		// as children.
		Tree dest = Widgets.first(page, Tree.class, t -> true);
		// The expected list holds every open project with the COBOL nature, in the workspace's own
		// order, because the tree must match it item for item.
		List<String> cobolProjects = new ArrayList<>();
		for (IProject q : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			if (q.isOpen() && q.hasNature(PluginUtilities.OBVIVEX_NATURE_ID))
				cobolProjects.add(q.getName());
		List<String> listed = new ArrayList<>();
		for (TreeItem i : dest.getItems())
			listed.add(i.getText());
		assertEquals(cobolProjects, listed);
		// The cpy folder of the selected project is preselected as the destination.
		assertEquals("cpy", dest.getSelection()[0].getText());
		Text from = TestUtil.firstText(page);
		from.setText(dir.getPath());
		// DefaultSelection acts as Enter in the field, which loads the folder's files into the
		// page.
		from.notifyListeners(SWT.DefaultSelection, null);
		Widgets.click(Widgets.button(page, "Select All"));
		assertTrue(wizard.canFinish());
		assertTrue(wizard.performFinish());
		for (String n : new String[] { "a.cpy", "b.cpy" })
		{
			IFile f = p.getFile("cpy/" + n);
			assertTrue(n, f.isLinked());
			// Paths are compared in canonical form so a temporary folder reached through a
			// symbolic link still matches.
			assertEquals(new File(dir, n).getCanonicalPath(), f.getLocation().toFile().getCanonicalPath());
		}
		// The source folder is remembered in the plugin preferences under obvivex.LinkDirectory.
		assertEquals(dir.getPath(), ObvivexEditorPlugin.getDefault().getPreferenceStore().getString("obvivex.LinkDirectory"));

		// With a type filter set, the files ticked on choosing a sub-folder are the ones Finish links.
		File sub = new File(dir, "sub");
		sub.mkdir();
		Files.writeString(new File(sub, "c.cpy").toPath(), "");
		Files.writeString(new File(sub, "d.txt").toPath(), "");
		// The folder is loaded again so the new sub folder shows.
		from.notifyListeners(SWT.DefaultSelection, null);
		Widgets.onShell("Select Types", types -> {
			Widgets.first(types, Text.class, t -> true).setText("cpy");
			Widgets.ok(types);
		});
		Widgets.clickOpening(Widgets.button(page, "Filter Types..."));
		// The folder tree is the virtual tree that is not the destination tree. Its first item is
		// the loaded folder, and that item's first child is "sub".
		Tree dirs = Widgets.first(page, Tree.class, t -> (t.getStyle() & SWT.VIRTUAL) != 0 && t != dest);
		TreeItem subItem = dirs.getItem(0).getItem(0);
		assertEquals("sub", subItem.getText());
		dirs.setSelection(subItem);
		// Clicking after setting the selection fires the selection, which ticks the files in sub
		// that pass the "cpy" filter: c.cpy but not d.txt.
		Widgets.click(dirs);
		assertTrue(wizard.performFinish());
		assertTrue(p.getFile("cpy/c.cpy").isLinked());
		assertFalse(p.getFile("cpy/d.txt").exists());
		// Closed before the field is replaced, because close() only closes the last dialog.
		dialog.close();

		// Linking files of the same names again asks before each overwrite: yes for a.cpy, no for b.cpy.
		File dir2 = Files.createTempDirectory("lnk").toFile();
		Files.writeString(new File(dir2, "a.cpy").toPath(), "");
		Files.writeString(new File(dir2, "b.cpy").toPath(), "");
		wizard = open(newWizard("ObvivexNewLinkedFilesWizard"), p);
		page = (Composite) wizard.getStartingPage().getControl();
		from = TestUtil.firstText(page);
		from.setText(dir2.getPath());
		from.notifyListeners(SWT.DefaultSelection, null);
		Widgets.click(Widgets.button(page, "Select All"));
		Widgets.onShell("Link Files", yes -> {
			Widgets.onShell("Link Files", no -> Widgets.press(no, 2));
			Widgets.press(yes, 0);
		});
		assertTrue(wizard.performFinish());
		assertEquals(new File(dir2, "a.cpy").getCanonicalPath(), p.getFile("cpy/a.cpy").getLocation().toFile().getCanonicalPath());
		assertEquals(new File(dir, "b.cpy").getCanonicalPath(), p.getFile("cpy/b.cpy").getLocation().toFile().getCanonicalPath());
	}

	@Test
	public void exportedSettingsImportIntoAnotherProjectAndAnInvalidFileIsRefused() throws Exception
	{
		IProject a = TestUtil.cobolProject("WizExpA");
		IProject b = TestUtil.cobolProject("WizExpB");
		// The Debug -od= setting is changed so it can be traced into the exported file and then
		// into project b.
		PluginUtilities.setPersistentProperty(a, "Debug", "-od=", "bin");
		// A per-file option is set on p.cbl to check that per-file settings stay out of the
		// export.
		PluginUtilities.setPersistentProperty(TestUtil.write(a.getFile("source/p.cbl"), ""), "Debug", "-wu", "___obvivex.option.true");
		// Written into .vcoboloptions, since that is what the export reads.
		PluginUtilities.saveProjectOptions(a);
		// createTempFile leaves an empty file, which the export overwrites.
		File out = File.createTempFile("prj", ".vcoboloptions");

		IWizard wizard = open(PlatformUI.getWorkbench().getExportWizardRegistry()
			.findWizard("com.obvivex.plugins.editor.wizards.ObvivexPropertiesExportWizard"), a);
		TestUtil.firstText((Composite) wizard.getStartingPage().getControl()).setText(out.getPath());
		assertTrue(wizard.canFinish());
		assertTrue(wizard.performFinish());
		dialog.close();
		String exported = Files.readString(out.toPath());
		assertTrue(exported.contains("<string>bin</string>"));
		assertFalse("per-file settings are not exported", exported.contains("p.cbl"));

		wizard = open(PlatformUI.getWorkbench().getImportWizardRegistry()
			.findWizard("com.obvivex.plugins.editor.wizards.ObvivexPropertiesImportWizard"), b);
		Text name = TestUtil.firstText((Composite) wizard.getStartingPage().getControl());
		// A path that does not exist keeps Finish disabled.
		name.setText(out.getPath() + ".missing");
		assertFalse(wizard.canFinish());
		name.setText(out.getPath());
		assertTrue(wizard.performFinish());
		assertEquals("bin", PluginUtilities.getPersistentProperty(b, "Debug", "-od="));
		assertTrue(text(b.getFile(".vcoboloptions")).contains("<string>bin</string>"));

		// The same file is overwritten with XML that is not a settings file, and the same wizard
		// finishes again, so it reads the new content.
		Files.writeString(out.toPath(), "<java><object class=\"java.lang.ProcessBuilder\"/></java>");
		String before = text(b.getFile(".vcoboloptions"));
		try
		{
			wizard.performFinish();
			fail("invalid settings file accepted");
		}
		catch (InvalidPropertyFileException expected)
		{
		}
		// The refused import leaves b's .vcoboloptions exactly as it was.
		assertEquals(before, text(b.getFile(".vcoboloptions")));
	}
}
