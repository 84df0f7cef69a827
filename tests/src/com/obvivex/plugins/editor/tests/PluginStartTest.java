package com.obvivex.plugins.editor.tests;

import static org.junit.Assert.*;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorPart;
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;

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
}
