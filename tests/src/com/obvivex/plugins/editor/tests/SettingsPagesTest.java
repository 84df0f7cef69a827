/*
 * Drives the Properties dialog of COBOL projects and source files, page by page, and checks what
 * OK stores. Values are checked through PluginUtilities' persistent properties and setting lists
 * and in the text of .vcoboloptions. open() creates a non-blocking property dialog on one
 * registered page and returns that page's control. mode() switches the page's mode combo and
 * returns the group shown for that mode, and ok() presses OK and asserts that the dialog closed.
 * Tests find widgets through the Widgets helpers and answer nested dialogs with Widgets.onShell
 * before clicking the button that opens them. mode() is also used by ProjectWizardsTest on the
 * wizard's options page.
 */
package com.obvivex.plugins.editor.tests;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvivex.plugins.editor.ObvivexNatureExt;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.obvivex.plugins.editor.util.SettingList;

/**
 * The project and file property pages (Project > Properties), as plugin.xml registers them, and
 * what OK stores into .vcoboloptions: folders, compiler options per mode, runtime settings,
 * classpath, external preprocessor, setting modes; per-file options.
 */
public class SettingsPagesTest
{
	/**
	 * Page ids are the pages' class names; open() asserts that the selected page's class has this
	 * name.
	 */
	private static final String PROJECT_PAGE = "com.obvivex.plugins.editor.wizards.ProjectSettingsPage";
	private static final String OPTIONS_PAGE = "com.obvivex.plugins.editor.wizards.ProjectSettingsPage2";
	private static final String CLASSPATH_PAGE = "com.obvivex.plugins.editor.wizards.ClasspathPage";
	private static final String FILE_PAGE = "com.obvivex.plugins.editor.wizards.FileSettingsPage";
	/**
	 * The value a ticked option is stored as.
	 */
	private static final String T = "___obvivex.option.true";

	/**
	 * What TestUtil.autoBuild returned when building was turned off, restored after the class.
	 */
	private static boolean autoBuilding;
	private PreferenceDialog dialog;

	@BeforeClass
	public static void noAutoBuild() throws Exception
	{
		autoBuilding = TestUtil.autoBuild(false);
	}

	@AfterClass
	public static void restoreAutoBuild() throws Exception
	{
		// Every project created here has a name starting with "Set".
		Widgets.deleteProjects("Set");
		TestUtil.autoBuild(autoBuilding);
	}

	@After
	public void close()
	{
		// The shell is null once the dialog has closed, as after ok(), so closing happens only
		// once.
		if (dialog != null && dialog.getShell() != null)
			dialog.close();
	}

	/** Opens Properties on the element at the page, as the property dialog of the workbench does. */
	private Composite open(IAdaptable element, String pageId)
	{
		// The element is the project or file whose properties are shown, and pageId selects the
		// page opened first.
		dialog = PreferencesUtil.createPropertyDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
			element, pageId, null, null);
		assertNotNull(pageId, dialog);
		dialog.setBlockOnOpen(false);
		dialog.open();
		if (pageId != null)
			assertEquals(pageId, dialog.getSelectedPage().getClass().getName());
		// With no page id, only the dialog is needed, and null is returned.
		return pageId == null ? null : (Composite) ((org.eclipse.jface.preference.IPreferencePage) dialog.getSelectedPage()).getControl();
	}

	private void ok()
	{
		Widgets.ok(dialog.getShell());
		// OK closes the dialog only when the pages accept it; a null shell is the proof that it
		// closed.
		assertNull("dialog still open", dialog.getShell());
	}

	/** Shows the mode in the settings panel and returns its (now visible) group of controls. */
	static Composite mode(Composite page, String mode)
	{
		// The mode combo is the one that offers "All" among its items.
		Combo modes = Widgets.first(page, Combo.class, c -> Arrays.asList(c.getItems()).contains("All"));
		modes.select(modes.indexOf(mode));
		// A programmatic select sends no Selection event in SWT, so the event is sent by hand for
		// the page to switch groups.
		modes.notifyListeners(SWT.Selection, null);
		Composite stack = Widgets.first(page, Composite.class, c -> c.getLayout() instanceof StackLayout);
		// The panel stacks one group per mode, and the top control is the group just selected.
		return (Composite) ((StackLayout) stack.getLayout()).topControl;
	}

	private static String options(IProject p) throws Exception
	{
		return new String(p.getFile(".vcoboloptions").getContents().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void projectPageStoresFoldersAndPropertiesFile() throws Exception
	{
		IProject p = TestUtil.cobolProject("SetFolders");
		// the properties file as it stands on disk, though the workspace has not seen the change and
		// does not refresh on access
		File props = p.getFile("resources/obvivex.properties").getLocation().toFile();
		Files.writeString(props.toPath(), "on.disk=1\n");
		props.setLastModified(props.lastModified() + 10000);
		IEclipsePreferences resources = InstanceScope.INSTANCE.getNode(ResourcesPlugin.PI_RESOURCES);
		resources.putBoolean(ResourcesPlugin.PREF_LIGHTWEIGHT_AUTO_REFRESH, false);
		Composite page;
		try
		{
			page = open(p, PROJECT_PAGE);
		}
		finally
		{
			// Removed after the page has opened, so the preference only covers the page's first
			// read.
			resources.remove(ResourcesPlugin.PREF_LIGHTWEIGHT_AUTO_REFRESH);
		}
		Text[] texts = Widgets.all(page, Text.class, t -> true).toArray(new Text[0]);
		// texts[4] is the properties file content, texts[0] the source folder and texts[3] the
		// data folder, which is stored as datadir.
		assertEquals("on.disk=1\n", texts[4].getText());
		assertEquals("source", texts[0].getText());
		// The page is invalid while the source folder names "translated". The name and the folder
		// are both put back before OK.
		p.getFolder("translated").create(true, true, null);
		texts[0].setText("translated");
		assertFalse("the reserved folder name", ((org.eclipse.jface.preference.IPreferencePage) dialog.getSelectedPage()).isValid());
		texts[0].setText("source");
		p.getFolder("translated").delete(true, null);
		texts[3].setText("store");
		texts[4].setText("iscobol.key=1\n");
		ok();
		assertEquals("store", PluginUtilities.getPersistentProperty(p, "Default", "datadir"));
		assertTrue(options(p).contains("<string>store</string>"));
		assertEquals("iscobol.key=1\n",
			new String(p.getFile("resources/obvivex.properties").getContents().readAllBytes(), StandardCharsets.ISO_8859_1));

		// a properties file that can't be written keeps the page open
		IFile f = p.getFile("resources/obvivex.properties");
		// A read-only properties file makes the page's write fail.
		ResourceAttributes ra = f.getResourceAttributes();
		ra.setReadOnly(true);
		f.setResourceAttributes(ra);
		try
		{
			open(p, PROJECT_PAGE);
			// The error is answered first, then OK on the Properties dialog, which stays open.
			Widgets.onShell("org.eclipse.core.internal.resources.ResourceException", Widgets::ok);
			Widgets.ok(dialog.getShell());
			assertNotNull("dialog still open", dialog.getShell());
		}
		finally
		{
			// Done in finally so the file is writable again even if an assert fails.
			ra.setReadOnly(false);
			f.setResourceAttributes(ra);
		}
	}

	@Test
	public void compilerOptionsAreStoredForTheShownModeOnly() throws Exception
	{
		IProject p = TestUtil.cobolProject("SetOptions");
		Composite release = mode(open(p, OPTIONS_PAGE), "Release");
		Widgets.click(Widgets.button(release, "-wu"));
		ok();
		assertEquals(T, PluginUtilities.getPersistentProperty(p, "Release", "-wu"));
		// Only the shown Release group changed; an option that was never set reads as null.
		assertNull(PluginUtilities.getPersistentProperty(p, "Debug", "-wu"));
		assertTrue(options(p).contains("<string>-wu</string>"));
	}

	@Test
	public void runtimeSettingsAreStoredPerMode() throws Exception
	{
		IProject p = TestUtil.cobolProject("SetRuntime");
		Composite debug = mode(open(p, OPTIONS_PAGE), "Debug");
		// The field is found through the label placed before it.
		Text args = (Text) Widgets.afterLabel(debug, "Program arguments");
		args.setText("one two");
		ok();
		assertEquals("one two", PluginUtilities.getPersistentProperty(p, "Debug", "obvivex.prog.args"));
		// Program arguments of other modes read as an empty string, not null as unticked options
		// do.
		assertEquals("", PluginUtilities.getPersistentProperty(p, "Release", "obvivex.prog.args"));
		assertTrue(options(p).contains("<string>one two</string>"));
	}

	@Test
	public void externalPreprocessorDialogValuesAreStored() throws Exception
	{
		IProject p = TestUtil.cobolProject("SetPreproc");
		Composite debug = mode(open(p, OPTIONS_PAGE), "Debug");
		Widgets.click(Widgets.button(debug, "Use external preprocessor"));
		// The preprocessor dialog opens its own environment-variable dialog, so the handlers are
		// nested; each is registered before the click that opens its dialog.
		Widgets.onShell("External Preprocessor Configuration", pp -> {
			Widgets.first(pp, Text.class, t -> true).setText("/usr/bin/pp");
			Widgets.onShell("New Environment Variable", v -> {
				Text[] nv = Widgets.all(v, Text.class, t -> true).toArray(new Text[0]);
				nv[0].setText("PPHOME");
				nv[1].setText("/opt/pp");
				Widgets.ok(v);
			});
			Widgets.clickOpening(Widgets.button(pp, "New..."));
			Widgets.ok(pp);
		});
		Widgets.clickOpening(Widgets.button(debug, "Configure..."));
		ok();
		assertEquals(T, PluginUtilities.getPersistentProperty(p, "Debug", "obvivex.preproc.en"));
		assertEquals("/usr/bin/pp", PluginUtilities.getPersistentProperty(p, "Debug", "obvivex.preproc.prg"));
		// The variable is stored as NAME=value.
		assertEquals("PPHOME=/opt/pp", PluginUtilities.getPersistentProperty(p, "Debug", "obvivex.preproc.env"));
		// Enabling the preprocessor in Debug leaves Release untouched.
		assertNull(PluginUtilities.getPersistentProperty(p, "Release", "obvivex.preproc.en"));
	}

	@Test
	public void classpathPageStoresWhatIsLeftAfterRemoving() throws Exception
	{
		IProject p = TestUtil.cobolProject("SetClasspath");
		// Two entries joined by the platform path separator.
		PluginUtilities.setPersistentProperty(p, "Default", "obvivex.classpath", "/lib/a.jar" + java.io.File.pathSeparator + "/classes");
		// Each pass removes the first tree item and then presses OK. The first pass drops
		// /lib/a.jar, leaving "/classes"; the second drops "/classes", after which the property is
		// gone and reads as null.
		for (String left : new String[] { "/classes", null })
		{
			Composite page = open(p, CLASSPATH_PAGE);
			Tree tree = Widgets.first(page, Tree.class, t -> true);
			tree.setSelection(tree.getItem(0));
			Widgets.click(Widgets.button(page, "Remove"));
			ok();
			assertEquals(left, PluginUtilities.getPersistentProperty(p, "Default", "obvivex.classpath"));
		}
	}

	@Test
	public void filePageStoresOptionsOfTheFileOnly() throws Exception
	{
		IProject p = TestUtil.cobolProject("SetFile");
		IFile f = TestUtil.write(p.getFile("source/prog.cbl"), "       PROGRAM-ID. PROG.\n");
		Composite debug = mode(open(f, FILE_PAGE), "Debug");
		Widgets.click(Widgets.button(debug, "-wu"));
		ok();
		// false is passed as it is in the later tests, which expect null for a file without its
		// own settings.
		SettingList sl = PluginUtilities.getSettingList(f, false);
		assertEquals(T, sl.getProperty("Debug", "-wu"));
		assertNull(PluginUtilities.getPersistentProperty(p, "Debug", "-wu"));
		// The file is recorded in .vcoboloptions by its workspace path.
		assertTrue(options(p).contains("<string>/SetFile/source/prog.cbl</string>"));
	}

	@Test
	public void filePageDefaultsDropTheFileOptionsAndCancelKeepsThem() throws Exception
	{
		IProject p = TestUtil.cobolProject("SetFileDefaults");
		IFile f = TestUtil.write(p.getFile("source/prog.cbl"), "       PROGRAM-ID. PROG.\n");
		PluginUtilities.setPersistentProperty(f, "Debug", "-wu", T);
		Composite page = open(f, FILE_PAGE);
		// The ampersand is stripped because a mnemonic may be embedded in the label.
		Widgets.click(Widgets.first(page.getShell(), Button.class, b -> b.getText().replace("&", "").equals("Restore Defaults")));
		// Cancel discards Restore Defaults, so the file keeps -wu.
		Widgets.press(dialog.getShell(), IDialogConstants.CANCEL_ID);
		assertEquals(T, PluginUtilities.getSettingList(f, false).getProperty("Debug", "-wu"));
		page = open(f, FILE_PAGE);
		Widgets.click(Widgets.first(page.getShell(), Button.class, b -> b.getText().replace("&", "").equals("Restore Defaults")));
		ok();
		// Restore Defaults followed by OK drops the file's setting list and its entry in
		// .vcoboloptions.
		assertNull(PluginUtilities.getSettingList(f, false));
		assertFalse(options(p).contains("prog.cbl"));
	}

	@Test
	public void filePageIsOnlyForSourceFilesAndIgnoredWithoutFileOptions() throws Exception
	{
		IProject p = TestUtil.cobolProject("SetNoFile");
		IFile copy = TestUtil.write(p.getFile("cpy/rec.cpy"), "       01 REC PIC X.\n");
		IFile prog = TestUtil.write(p.getFile("source/prog.cbl"), "       PROGRAM-ID. PROG.\n");
		open(copy, null);
		// A copyfile gets no file page.
		assertNull(dialog.getPreferenceManager().find(FILE_PAGE));
		dialog.close();
		Composite page = open(p, OPTIONS_PAGE);
		// After this click and OK, the file page reports file options as disabled for the project.
		Widgets.click(Widgets.button(page, "Enable file specific options"));
		ok();
		Composite debug = mode(open(prog, FILE_PAGE), "Debug");
		assertEquals("File specific options are disabled for this project, so these settings are ignored.",
			((org.eclipse.jface.preference.PreferencePage) dialog.getSelectedPage()).getMessage());
		assertFalse(Widgets.button(debug, "-wu").isEnabled());
		ok();
		// OK on a page whose options are disabled creates no setting list for the file.
		assertNull(PluginUtilities.getSettingList(prog, false));
	}

	@Test
	public void modesAreAddedCopiedRemovedAndMadeCurrent() throws Exception
	{
		IProject p = TestUtil.cobolProject("SetModes");
		Composite page = open(p, OPTIONS_PAGE);
		Widgets.onShell("Add or Remove Modes", d -> {
			for (String[] add : new String[][] { { "Test", "Release" }, { "Tmp", "Debug" } })
			{
				Widgets.onShell("Add Mode:", a -> {
					Widgets.first(a, Text.class, t -> true).setText(add[0]);
					Combo from = Widgets.first(a, Combo.class, c -> true);
					from.select(from.indexOf(add[1]));
					Widgets.ok(a);
				});
				Widgets.clickOpening(Widgets.button(d, "Add..."));
			}
			org.eclipse.swt.widgets.List list = Widgets.first(d, org.eclipse.swt.widgets.List.class, l -> true);
			list.setSelection(list.indexOf("Tmp"));
			Widgets.click(Widgets.button(d, "Remove"));
			Widgets.press(d, IDialogConstants.CANCEL_ID);
		});
		Widgets.clickOpening(Widgets.first(page, Button.class, b -> "Add or Remove Modes".equals(b.getToolTipText())));
		// Here the title starts with the project name, unlike the wizard's dialog.
		Widgets.onShell("SetModes - Set Current Mode", d -> {
			Widgets.click(Widgets.button(d, "Test"));
			Widgets.ok(d);
		});
		Widgets.clickOpening(Widgets.first(page, Button.class, b -> "Change the current mode".equals(b.getToolTipText())));
		ok();
		assertEquals(Arrays.asList("Debug", "Default", "Release", "Test"), Arrays.asList(PluginUtilities.getSettingModes(p)));
		// Test carries Release's values: -sp= is cpy, and -d is unset because Release does not
		// tick it while Debug does.
		assertEquals("cpy", PluginUtilities.getPersistentProperty(p, "Test", "-sp="));
		assertNull(PluginUtilities.getPersistentProperty(p, "Test", "-d"));
		assertEquals("Test", PluginUtilities.getCurrentSettingMode(p));
		assertEquals("Test", ObvivexNatureExt.loadOptions(p.getFile(".vcoboloptions").getContents()).getCurrentMode());
	}
}
