/*
 * Opens each obviVex preference page in a non-blocking Preferences dialog, changes one control,
 * presses OK through Widgets, and reads the stored value before and after. Check boxes must come
 * back toggled; the radio and text changes must store a fixed value. Most values live in the
 * plug-in's preference store, but the start-up import choice is an int in java.util.prefs. The
 * finally block resets every touched key to its default and puts the import choice back, so later
 * tests see the original settings.
 */
package com.obvivex.plugins.editor.tests;

import static org.junit.Assert.*;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.preferences.ObvivexPreferenceInitializer;

/** Window > Preferences > obviVex: each page, as plugin.xml registers it, stores what is changed on it. */
public class PreferencePagesTest
{
	/**
	 * Page IDs are this prefix plus the page class's simple name, and change asserts that the ID
	 * equals the page's class name.
	 */
	private static final String P = "com.obvivex.plugins.editor.preferences.";

	/** Opens Preferences at the page, changes it, presses Apply and Close; returns the stored value before and after. */
	private static Object[] change(String pageId, Consumer<Composite> edit, Supplier<Object> stored)
	{
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), pageId, null, null);
		// Without blocking, open returns at once and the test keeps driving the dialog on the same
		// thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		try
		{
			// Fails if the dialog fell back to another page, for example because the ID is not
			// registered.
			assertEquals(pageId, ((org.eclipse.jface.preference.PreferencePage) dialog.getSelectedPage()).getClass().getName());
			Object before = stored.get();
			edit.accept((Composite) ((IPreferencePage) dialog.getSelectedPage()).getControl());
			Widgets.ok(dialog.getShell());
			// Once OK has closed the dialog its shell is disposed, so getShell returns null.
			assertNull(pageId + " still open", dialog.getShell());
			return new Object[] { before, stored.get() };
		}
		finally
		{
			// Closes a dialog left open after a failed assertion so later tests do not find it in
			// their way.
			if (dialog.getShell() != null)
				dialog.close();
		}
	}

	@Test
	public void eachPageStoresItsValues() throws Exception
	{
		IPreferenceStore store = ObvivexEditorPlugin.getDefault().getPreferenceStore();
		java.util.prefs.Preferences prefs = ObvivexPreferenceInitializer.getPreferences();
		// Read with 2 as the default and restored in finally, since the page writes straight to
		// java.util.prefs.
		int importSettings = prefs.getInt("iscobol.preferences.importsettings", 2);
		try
		{
			Object[] v = change(P + "ObvivexPreferencePage", c -> Widgets.click(Widgets.button(c, "Show the compilation result")),
				() -> store.getBoolean("obvivex.promptcompresult"));
			// The check box was clicked once, so the stored boolean must be the opposite of the
			// value read before.
			assertEquals(!(Boolean) v[0], v[1]);
			v = change(P + "EditorPreferencePage", c -> Widgets.click(Widgets.button(c, "Insert spaces for tabs")),
				() -> store.getBoolean("obvivex.insertspaces"));
			assertEquals(!(Boolean) v[0], v[1]);
			v = change(P + "SyntaxColoringPreferencePage", c -> Widgets.click(Widgets.button(c, "Show area delimiter lines")),
				() -> store.getBoolean("obvivex.syntaxcoloring.showareadelimiterlines"));
			assertEquals(!(Boolean) v[0], v[1]);
			// Choosing "No" on the run/debug page stores the string "1"; on the start-up page "No"
			// stores the int 1.
			v = change(P + "RunDebugPreferencePage", c -> Widgets.click(Widgets.button(c, "No")),
				() -> store.getString("obvivex.switchback.ispersp"));
			assertEquals("1", v[1]);
			v = change(P + "StartupShutdownPreferencePage", c -> Widgets.click(Widgets.button(c, "No")),
				() -> prefs.getInt("iscobol.preferences.importsettings", 2));
			assertEquals(1, v[1]);
			v = change(P + "NewProjectPreferencePage", c -> ((Text) Widgets.afterLabel(c, "Source folder")).setText("src"),
				() -> store.getString("obvivex.newproject.sourcedir"));
			assertEquals("src", v[1]);
		}
		finally
		{
			for (String key : new String[] { "obvivex.promptcompresult", "obvivex.insertspaces",
				"obvivex.syntaxcoloring.showareadelimiterlines", "obvivex.switchback.ispersp", "obvivex.newproject.sourcedir" })
				store.setToDefault(key);
			prefs.putInt("iscobol.preferences.importsettings", importSettings);
		}
	}
}
