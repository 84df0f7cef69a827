/*
 * Checks that, without a product licence, both a full build of a COBOL project and a direct source
 * analysis stop with the same licence message. The build path is watched through a platform log
 * listener attached only while the build runs; the test then expects an ERROR status carrying the
 * message, no problem markers on the source and no class file in the output folder. The analysis
 * path must throw InternalErrorException with that same message.
 */
package com.obvivex.plugins.editor.tests;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;

import com.iscobol.compiler.OptionList;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.util.ErrorsExt;
import com.obvivex.plugins.editor.util.InternalErrorException;
import com.obvivex.plugins.editor.util.PluginUtilities;

public class LicenceTest
{
	/**
	 * Both the logged build status and the analysis exception must carry exactly this text.
	 */
	static final String LICENCE_MSG = "No valid product licence was found.";

	@Test
	public void buildAndAnalysisEndInTheLicenceMessage() throws Exception
	{
		// With no Java compiler set the builder first asks for one in a dialog.
		ObvivexEditorPlugin.getDefault().getPreferenceStore().setValue("obvivex.compiler.javac", "javac");
		IProject p = TestUtil.cobolProject("LicenceTest");
		IFile prog = TestUtil.write(PluginUtilities.getSourceFolder(p).getFile(new Path("hello.cbl")),
			"       IDENTIFICATION DIVISION.\n       PROGRAM-ID. HELLO.\n       PROCEDURE DIVISION.\n"
				+ "           DISPLAY \"HELLO\".\n           STOP RUN.\n");
		// A copy-on-write list is used because the listener is called by whichever thread logs
		// during the build.
		List<IStatus> logged = new CopyOnWriteArrayList<>();
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		try
		{
			p.build(IncrementalProjectBuilder.FULL_BUILD, null);
		}
		finally
		{
			// Removed in finally so the listener never outlives the build, even if it throws.
			Platform.removeLogListener(listener);
		}
		// The builder reports a refused compile in the error log, and leaves no marker and no class.
		assertTrue(logged.toString(), logged.stream()
			.anyMatch(s -> s.getSeverity() == IStatus.ERROR && LICENCE_MSG.equals(s.getMessage())));
		TestUtil.page().hideView(TestUtil.page().showView("org.eclipse.pde.runtime.LogView")); // where a user reads it
		assertEquals(0, prog.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO).length);
		assertFalse(p.getFile("output/HELLO.class").exists());
		try
		{
			// The "-sa" option list runs analysis only; the call is expected to throw before
			// returning.
			PluginUtilities.pccAnalyze(prog.getLocation().toOSString(), new OptionList(new String[] { "-sa" }), null,
				ErrorsExt.class, null, prog, null);
			fail("the analysis passed the licence check");
		}
		catch (InternalErrorException e)
		{
			assertEquals(LICENCE_MSG, e.getMessage());
		}
	}
}
