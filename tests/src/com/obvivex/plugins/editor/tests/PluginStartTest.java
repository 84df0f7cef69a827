/*
 * Checks two things about the plug-in. Opening a .cbl file in a plain project must bring up the
 * ObvivexEditor under its ID, with the bundle ACTIVE and the activator's default instance bound to
 * that bundle. The settings export and import are reached through reflection on two private
 * methods: an export from the running workspace must be importable into an empty temporary
 * directory with every .prefs file copied byte for byte, while a file without the node header must
 * be refused.
 */
package com.obvivex.plugins.editor.tests;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.IEditorPart;
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.util.InternalErrorException;

public class PluginStartTest
{
	@Test
	public void activatorStartsAndCobolFileOpensInTheCobolEditor() throws Exception
	{
		IProject p = TestUtil.plainProject("StartTest");
		IFile f = TestUtil.write(p.getFile("hello.cbl"), "       IDENTIFICATION DIVISION.\n       PROGRAM-ID. HELLO.\n");
		IEditorPart editor = TestUtil.open(f);
		assertTrue(editor instanceof ObvivexEditor);
		assertEquals(ObvivexEditor.ID, editor.getSite().getId());
		Bundle bundle = org.eclipse.core.runtime.Platform.getBundle("com.obvivex.plugins.editor");
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertNotNull(ObvivexEditorPlugin.getDefault());
		assertSame(bundle, ObvivexEditorPlugin.getDefault().getBundle());
		TestUtil.page().closeAllEditors(false);
	}

	/**
	 * P17 (the obviVex IDE's settings prompts): the export writes the workspace's preference files
	 * into one *.prefs file, whose import restores them in another workspace location.
	 */
	@Test
	public void workspaceSettingsExportRestoresElsewhereAndAFileWithoutNodeHeaderIsRefused() throws Exception
	{
		// A marker key is flushed to disk so the export, which reads the preference files, can
		// include it.
		IEclipsePreferences node = InstanceScope.INSTANCE.getNode("com.obvivex.plugins.editor");
		node.put("obvivex.test.exported", "yes");
		node.flush();
		// Saved because the import also applies the exported auto-build flag to the running
		// workspace.
		boolean autoBuilding = ResourcesPlugin.getWorkspace().isAutoBuilding();
		File out = File.createTempFile("settings", ".prefs");
		// An empty temporary directory is used as the second workspace location for the import.
		File other = Files.createTempDirectory("ws").toFile();
		String workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
		settings("exportSettings", workspace, out.getPath());
		// The exported file must begin with the node header line that the import later requires.
		assertTrue(Files.readString(out.toPath()).startsWith("com.veryant.preference.node="));
		settings("importSettings", other.getPath(), out.getPath());
		String settings = "/.metadata/.plugins/org.eclipse.core.runtime/.settings/";
		// Every .prefs file in the source workspace's settings folder must reappear with the same
		// content under the other location; more than one is required so the export is not just
		// the plug-in's own node.
		File[] exported = new File(workspace + settings).listFiles((d, n) -> n.endsWith(".prefs"));
		assertTrue(exported.length > 1);
		for (File f : exported)
			assertEquals(f.getName(), Files.readString(f.toPath()), Files.readString(new File(other, settings + f.getName()).toPath()));
		assertTrue(Files.readString(new File(other, settings + "com.obvivex.plugins.editor.prefs").toPath()).contains("obvivex.test.exported=yes"));
		// the import also applies the exported auto-build flag to the running workspace
		TestUtil.autoBuild(autoBuilding);

		// Overwrites the export with a line that has no node header, which the import must refuse.
		Files.writeString(out.toPath(), "a=b\n");
		try
		{
			settings("importSettings", other.getPath(), out.getPath());
			fail("imported a file with no node header");
		}
		catch (InternalErrorException e)
		{
			assertEquals("Invalid format of preference file: " + out.getPath(), e.getMessage());
		}
		// Removes the marker key again so it does not leak into later tests or exports.
		node.remove("obvivex.test.exported");
		node.flush();
	}

	/**
	 * Calls the plug-in's private (String, String) method by name on the running default instance.
	 */
	private static void settings(String method, String workspace, String file) throws Exception
	{
		Method m = ObvivexEditorPlugin.class.getDeclaredMethod(method, String.class, String.class);
		m.setAccessible(true);
		try
		{
			m.invoke(ObvivexEditorPlugin.getDefault(), workspace, file);
		}
		catch (InvocationTargetException e)
		{
			// Unwrapping the reflection wrapper lets callers catch the plug-in's own exception,
			// such as InternalErrorException.
			throw (Exception) e.getCause();
		}
	}
}
