/*
 * Incremental builder that finds sources whose class file is missing or older than the source or a
 * copy file it used, translates each one, turns compiler messages into markers, then runs javac on
 * the generated Java files. build(kind, ...) collects stale files via needsToBeCompiled and passes
 * them to the public build, which fills a shared CompileData per file from file or project
 * settings and calls the private build and runPcc. Java files are gathered by their -jo= value and
 * compiled in size-bounded groups by doCompile. The "classFile" and "fileList" properties stored
 * after a successful compile drive the next staleness check.
 */
package com.obvivex.plugins.editor.builder;

import com.iscobol.compiler.Errors;
import com.iscobol.compiler.OptionList;
import com.iscobol.compiler.Pcc;
import com.iscobol.compiler.SMAPGenerator;
import com.iscobol.compiler.remote.OutputData;
import com.iscobol.compiler.remote.PPFileOutput;
import com.iscobol.compiler.remote.client.Client;
import com.iscobol.rpc.dualrpc.client.NotConnectedException;
import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.ObvivexReconcilingStrategy;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.obvivex.plugins.editor.util.ErrorObj;
import com.obvivex.plugins.editor.util.ErrorsExt;
import com.obvivex.plugins.editor.util.InternalErrorException;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.veryant.commons.editor.util.CopyFileName;
import com.veryant.commons.editor.util.SwtWorker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IOConsole;

public class ObvivexBuilder extends IncrementalProjectBuilder 
{
	
	/**
	 * Line separator appended after each line read from a process stream before the text goes to
	 * the console or the log.
	 */
	private static final String eol = System.getProperty("line.separator", "\n"); //$NON-NLS-1$//$NON-NLS-2$
	
	public static final String ID = "ObvivexBuilder"; //$NON-NLS-1$

	/**
	 * Progress units: PCC_WORK is split evenly across the translated files, JAVAC_WORK (500000)
	 * across the Java files given to javac, and DELETE_WORK (80000) is reported once after
	 * cleanup. EXTRA_WORK is added only when an extension builder is present, so the total is
	 * 1580000, or 2080000 with the extension.
	 */
	private static final int EXTRA_WORK = 500000;
	private static final int PCC_WORK = 1000000;	
	private static final int JAVAC_WORK = (3*PCC_WORK)/6;
	private static final int DELETE_WORK = (2*PCC_WORK)/25;
	
	/**
	 * Upper bound, in bytes, on the combined Java source size that groupFiles puts into one javac
	 * run.
	 */
	private static final long MAX_JAVA_SIZE = 5000000L;
	
	/**
	 * Adapter lookup for an optional extension builder; when it yields one, both build and clean
	 * run it before their own work.
	 */
	private static final ObvivexProjectBuilderAdaptable ispbAdaptable = new ObvivexProjectBuilderAdaptable();

	/**
	 * Per-file compile settings. One instance is created per build call and rewritten for each
	 * file in the loop, so a field not assigned in an iteration keeps the previous file's value.
	 */
	private static class CompileData
	{
		IProject project;
		String projectCurrMode;
		IFile origFile;
		String fileCurrMode;
		IFile translFile;
		String preproc;
		String [] env;
		String javac;
		String srcDir;
		String outDir;
		String relOutDir;
		String projDir;
		boolean jj;
		boolean jc;
		boolean wu;
		String jo;
		String host;
		String port;
		String ppList;
		boolean genCls;
		boolean genErr;
		boolean genLst;
		Client remoteCompilerClient;
		String propertyFile;
	};
	
	/**
	 * Result of one translation: the message list, the copy file names used, and either the local
	 * Pcc instance or, after a server-side compile, only the full class name.
	 */
	private static class CompileDataOut
	{
		Errors errors;
		Vector copyFileNames;
		String className;
		Pcc pcc;
	};
	
	/**
	 * One javac invocation: the -jo= value shared by the group and the Java files passed together.
	 */
	private static class JavacCompileData
	{
		String jo;
		String[] files;
	}
	
	/**
	 * Sink that discards everything; build points System.out and System.err at it while compiling,
	 * so output printed by the compiler libraries is dropped.
	 */
	private static final OutputStream dummyOutputStream = new OutputStream()
	{
		public void write(int b) throws IOException
		{
		}
	};
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.internal.events.InternalBuilder#build(int, java.util.Map, org.eclipse.core.runtime.IProgressMonitor)
	 */
	protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException
	{
		// Refreshes the project's immediate members, runs the extension builder if any, collects
		// stale files from the source folder and compiles them. Problem markers across the project
		// are removed only when at least one file is stale, so an up-to-date project keeps its
		// markers. The project itself is returned as the only dependency.
		IProject project = getProject();
		
		project.refreshLocal(IResource.DEPTH_ONE, null);
		
		IObvivexProjectBuilder builder = (IObvivexProjectBuilder) ispbAdaptable.getAdapter(IObvivexProjectBuilder.class);
		int totalWork = PCC_WORK + JAVAC_WORK + DELETE_WORK;
		if ( builder != null )
		{
			totalWork += EXTRA_WORK;
			builder.build(project, new SubProgressMonitor(monitor, EXTRA_WORK));
		}
		
		boolean saveOpt = false;
		try
		{
			String srcDir = PluginUtilities.getPersistentProperty(project, "Default", "sourcedir"); //$NON-NLS-1$ //$NON-NLS-2$
			String projectCurrMode = PluginUtilities.getCurrentSettingMode(project);
			String outDir = PluginUtilities.getPersistentProperty(project, projectCurrMode, "-od="); //$NON-NLS-1$
			// The string "___obvivex.option.false" marks a disabled option, so a missing or
			// disabled -od= means the project root (an empty relative path).
			if (outDir == null || outDir.equals("___obvivex.option.false"))
				outDir = ""; //$NON-NLS-1$
			String s = PluginUtilities.getPersistentProperty(project, "Default", "obvivex.checkfileopt"); //$NON-NLS-2$ //$NON-NLS-1$
			// File-level options apply only when this project property is present and not the
			// disabled marker.
			boolean useFileOpt = (s != null && !s.equals("___obvivex.option.false")); 
			
			// The source folder
			IContainer sf = PluginUtilities.getSourceFolder(project, srcDir);
			
			Vector fileList = new Vector();
			// saveOpt is true when a folder below the source folder was scanned, because the scan
			// may then store -od= on files; the finally block saves the project options in that
			// case even when compiling throws. The last argument skips special folders only when
			// the source folder is the project itself.
			saveOpt = needsToBeCompiled(project, sf, sf, outDir, useFileOpt, fileList, sf == project);
		
			if ( fileList.size() > 0 )
			{
				project.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
				project.deleteMarkers("com.obvivex.plugins.editor.ObvivexEditor.ObvivexProblemMarker", 
						true, IResource.DEPTH_INFINITE);
				IFile[] files = new IFile[fileList.size()];
				fileList.toArray(files);
				build(files, project, srcDir, monitor, totalWork);
			}
		}
		catch(InternalErrorException ex)
		{
			// Preprocessor and remote compiler failures end the build with only a log entry, not a
			// CoreException.
			PluginUtilities.log(ex.getMessage());
		}
		finally
		{
			if ( saveOpt )
				PluginUtilities.saveProjectOptions(project);
		}
		// Return project dependencies if desired
		return new IProject [] { project };
	}

	/**
	 * Recursively adds to fileList every file under folder whose class output is stale. Below the
	 * source folder the output dir gains each folder name, mirroring the tree: outDir "bin" and
	 * folder "a" give "bin/a". Returns true once any subfolder of srcFolder was visited, which
	 * tells build to save the project options.
	 */
	private static boolean needsToBeCompiled(IProject prj, IContainer folder, 
			IContainer srcFolder, String outDir, boolean useFileOpt, Vector fileList, boolean check) throws CoreException
	{
		IResource[] members = folder.members();
		boolean setOutDir = false;
		boolean result = false;
		String od;
		if ( ! folder.equals(srcFolder) )
		{
			od = outDir + '/' + folder.getName();
			result = true;
			setOutDir = true;
		}
		else
			od = outDir;
		for ( int i = 0; i < members.length; i++ )
		{
			switch (members[i].getType()) {
			
			case IResource.FILE: 
				if (needsToBeCompiled(prj, (IFile)members[i], 
						PluginUtilities.getCurrentSettingMode(members[i]), od, useFileOpt, setOutDir) )
					fileList.addElement(members[i]);
				break;
				
			case IResource.FOLDER:
			case IResource.PROJECT:
				IContainer prj0 = (IContainer) members[i];
				// When check is set, list, copy, output, error and isEfdFolder folders are not
				// scanned; this break leaves the switch, so the recursion below is skipped.
				if ( check && 
						(	PluginUtilities.isListFolder(prj0) ||
							PluginUtilities.isCopyFolder(prj0) ||
							PluginUtilities.isOutputFolder(prj0) ||
							PluginUtilities.isErrFolder(prj0) ||
							PluginUtilities.isEfdFolder(prj0)
						) )
				break;
				result |=  needsToBeCompiled(prj, prj0, srcFolder, od, useFileOpt, fileList, check);
				break;
			}
		}
		return result;
	}
	
	/**
	 * Decides whether one file must be recompiled. The output dir is the file's own -od= in its
	 * mode when file options are on; otherwise it is the inherited outDir, which is stored on the
	 * file when setOutDir is true. The file is stale when the class file named by its "classFile"
	 * property is missing, or is older than the source or than any existing file in its "fileList"
	 * property.
	 */
	public static boolean needsToBeCompiled(IProject prj, IFile file, String fileCurrMode, String outDir, boolean useFileOpt, boolean setOutDir)
	{
		// get the class name 
		String className = ""; //$NON-NLS-1$
		String od = null;
		if ( useFileOpt && fileCurrMode != null )
		{
			od = PluginUtilities.getPersistentProperty(file, fileCurrMode, "-od="); //$NON-NLS-1$
		}
		
		if ( od == null || od.equals("___obvivex.option.false"))
		{
			od = outDir;
			if (setOutDir)
				PluginUtilities.setPersistentProperty(file, "Default", "-od=", od);
		}
		
		// Retrieves the name of the class file 	
		className = PluginUtilities.getResourcePersistentProperty(file, 
				"classFile");
		
		// The class file path is project-relative; the private build stores the package path plus
		// ".class", so od "bin" and a class in package a.b give "bin/a/b/Prog.class".
		IFile classFile = prj.getFile(od + '/' + className);
		if ( !classFile.exists() )
			return true;
		File f1 = new File(file.getLocationURI());
		File f2 = new File(classFile.getLocationURI());
		// Raw file-system timestamps are compared; a source written after the class file (l1 > l2)
		// forces a rebuild.
		long l1 = f1.lastModified();
		long l2 = f2.lastModified();
		
		if ( l1 > l2 )
			return true;
		
		// Source copies processing.
		String fileList = null;
		// "fileList" is a space-separated list of project-relative copy file paths written by the
		// private build; a listed copy that no longer exists is ignored rather than forcing a
		// rebuild.
		fileList = PluginUtilities.getResourcePersistentProperty(
				file, "fileList");
		
		if ( fileList != null )
		{
			StringTokenizer st = new StringTokenizer(fileList);
			for ( ; st.hasMoreTokens(); )
			{
				file = prj.getFile(st.nextToken());
				if ( file.exists() )
				{
					f1 = new File(file.getLocationURI());
					l1 = f1.lastModified();
					if ( l1 > l2 )
						return true;
				}
			}
		}
	
		return false;
	}
	
	/**
	 * Maps a source to its output in the translated folder: the extension becomes "cbl" and the
	 * source-folder prefix is dropped. For example "src/a/b.cob" with source folder "src" gives
	 * "a/b.cbl" inside the translated folder. Any exception is logged and yields null.
	 */
	private static IFile getTranslatedFile(IFile file)
	{
		try
		{
			IContainer sf = PluginUtilities.getSourceFolder(file.getProject());
			
			IPath fileLoc = file.getProjectRelativePath();
			fileLoc = fileLoc.removeFileExtension();
			fileLoc = fileLoc.addFileExtension("cbl"); //$NON-NLS-1$
			// matchingFirstSegments counts the leading segments the source folder path shares with
			// the file path, so only that common prefix is removed.
			int mfs = sf.getProjectRelativePath().
				matchingFirstSegments(fileLoc);
			fileLoc = fileLoc.removeFirstSegments(mfs);
			IFolder translFolder = PluginUtilities.getTranslatedFolder(file.getProject());
			return translFolder.getFile(fileLoc);
		}
		catch ( Exception ex )
		{
			PluginUtilities.log(ex);
			return null;
		}
	}
	
	
	/**
	 * Convenience overload that uses the project's current setting mode and derives useFileOpt
	 * from the "obvivex.checkfileopt" property the same way build(kind, ...) does.
	 */
	public static void build(

			IFile[] files,
			IProject project,
			String srcDir,
			IProgressMonitor monitor,
			int totalWork) throws CoreException
	{
		String s = PluginUtilities.getPersistentProperty(
				project, "Default", "obvivex.checkfileopt");
		build(files, project, PluginUtilities.getCurrentSettingMode(project), 
				srcDir, monitor, totalWork, s != null && !s.equals("___obvivex.option.false"));
	}
	
	/**
	 * Compiles all the files listed in files
	 * @param files [IN] the array of files to compile
	 * @param project [IN] the current project
	 * @param projectCurrMode [IN] the current project mode
	 * @param srcDir [IN] the source directory
	 * @param monitor [IN] the progress monitor
	 * @param totalWork [IN] the progress monitor total work
	 * @throws CoreException
	 * @return true when successful
	 */
	public static boolean build(
			IFile[] files,
			IProject project,
			String projectCurrMode,
			String srcDir,
			IProgressMonitor monitor,
			int totalWork,
			boolean useFileOpt) throws CoreException 
	{
		boolean result = false;
		// filesToCompile maps a -jo= value to the LinkedList of Java files compiled with it;
		// filesToDelete lists Java files removed after javac; filesWith_G_Option lists those
		// compiled with -g, for SMAP generation; outDirs serves as a set of absolute output
		// directories added to javac's classpath.
		Hashtable filesToCompile = new Hashtable();
		final LinkedList filesToDelete = new LinkedList();
		final LinkedList filesWith_G_Option = new LinkedList();
		Hashtable outDirs = new Hashtable();
		
		final CompileData cData = new CompileData();
		
		cData.projDir = PluginUtilities.getProjectRootDir(project);
		
		IContainer resFolder = PluginUtilities.getResourcesFolder(project);
		if ( resFolder != null )
		{
			// A properties file with this fixed name in the resources folder, when present, is
			// handed to every local pcc run.
			IFile propFile = resFolder.getFile(new Path("obvivex.properties"));
			if ( propFile.exists() ) 
				cData.propertyFile = propFile.getLocation().toOSString();
		}
		
		cData.javac = ObvivexEditorPlugin.getDefault().getJavacCompiler();
		
		cData.projectCurrMode = projectCurrMode;
		
		// The console is cleared once per build, so it shows only this build's preprocessor and
		// remote compiler output.
		ObvivexEditorPlugin.getDefault().getConsole().clearConsole();
		
		// A missing javac setting only shows an asynchronous error dialog; translation still runs,
		// and doCompile later returns false without starting javac.
		if ( cData.javac == null || cData.javac.length() == 0 )
		{
			new SwtWorker(true)
			{

				public void launch()
				{
					// Display the panel error message 
					MessageBox mb = new MessageBox(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
					SWT.ICON_ERROR);
					mb.setMessage(VresourceBundle.getString("javac_comp_pref_msg")); //$NON-NLS-1$
					mb.open();
				}

			}.start();
		}
		
		StringBuffer classpath = new StringBuffer();
		
		// Classpath order: boot classpath, the plugin library path, the project's own classpath
		// property, then each output directory used in this build, appended after the translation
		// loop.
		classpath.append(System.getProperty("sun.boot.class.path", "")).append(File.pathSeparator); //$NON-NLS-1$ //$NON-NLS-2$
		classpath.append(PluginUtilities.getObvivexLibraryPath()).append(File.pathSeparator);
		
		String prjCp = 
			PluginUtilities.getPersistentProperty(project, 
				"Default", "obvivex.classpath");
		if ( prjCp != null )
			classpath.append(prjCp);
		
		if ( monitor != null )
		{
			// A negative totalWork asks for the default total of 1580000 units.
			if ( totalWork < 0 )
				totalWork = PCC_WORK + JAVAC_WORK + DELETE_WORK;
			monitor.beginTask(VresourceBundle.getString("build_project_msg") + " " + project.getName(), totalWork); //$NON-NLS-1$ //$NON-NLS-2$			
		}
		
		// The saved streams are restored in finally, so the redirect ends even when the build
		// throws or is cancelled.
		PrintStream err = System.err;
		PrintStream out = System.out;
		PrintStream ps = new PrintStream(dummyOutputStream);
		System.setOut(ps); System.setErr(ps);
		try
		{
			cData.outDir = null;
			
			OptionList ol = null;
			
			// With project-wide options the option list and output dir are computed once here;
			// otherwise ol stays null and the private build computes both for each file.
			if ( !useFileOpt )
			{
				ol = getOptionList(project, projectCurrMode, null, null, cData.projDir, srcDir);
				cData.relOutDir = PluginUtilities.getPersistentProperty(
						project, projectCurrMode, "-od="); //$NON-NLS-1$
				cData.outDir = PluginUtilities.getAbsolutePath(project, cData.relOutDir); 
			}
			
			for ( int i = 0; i < files.length; i++ )
			{
				if ( monitor != null )
				{
					if ( monitor.isCanceled() )
						throw new OperationCanceledException();

					monitor.subTask("Compiling " + files[i].getName() + " ..."); //$NON-NLS-1$ //$NON-NLS-2$
				}
				
				IResource res;
				
				// With a shared option list, fileCurrMode stays null and getOption falls back to
				// project settings at projectCurrMode.
				if ( ol != null )
					res = project;
				else
					res = files[i];
				String fileCurrMode = null;
				if ( res != project )
					fileCurrMode = PluginUtilities.getCurrentSettingMode(files[i]);
				cData.fileCurrMode = fileCurrMode;
				String s;
				// Each flag is true when the option is set and not the disabled marker; -jo= keeps
				// its trimmed text, with "" meaning none, and that text becomes the grouping key
				// for javac.
				cData.jj = ((s = getOption(fileCurrMode, files[i],
						projectCurrMode, project,  "-jj")) != null //$NON-NLS-1$
						&& !s.equals("___obvivex.option.false")); 
				cData.jc = ( (s = getOption(fileCurrMode, files[i],
						projectCurrMode, project,  "-jc")) != null   //$NON-NLS-1$
						&& !s.equals("___obvivex.option.false"));				
				cData.jo = ( (s = getOption(fileCurrMode, files[i],
						projectCurrMode, project,  "-jo=")) != null   //$NON-NLS-1$
						&& !s.equals("___obvivex.option.false")) ? s.trim() : ""; //$NON-NLS-1$
				cData.wu = ( (s = getOption(fileCurrMode, files[i],
						projectCurrMode, project,  "-wu")) != null   //$NON-NLS-1$
						&& !s.equals("___obvivex.option.false"));
			
				cData.project = project;
				cData.srcDir = srcDir;
				cData.origFile = files[i];
				
				// Reset for this file so a preprocessor, host or remote client set up for an
				// earlier file is not reused.
				cData.preproc = null;
				cData.env = null;
				cData.translFile = null;
				cData.port = null;
				cData.host = null;
				cData.genCls = false;
				cData.genErr = false;
				cData.genLst = false;
				cData.remoteCompilerClient = null;
				
				// Pattern used for each setting below: with file options and a file mode, the
				// file's value in its mode, falling back to the project's value in that same mode;
				// otherwise the project's value in the project mode.
				s = null;
				if ( useFileOpt && fileCurrMode != null )
				{
					s =  PluginUtilities.getPersistentProperty(
						files[i], fileCurrMode, "obvivex.preproc.en"); //$NON-NLS-1$
					if ( s == null )					
						s =  PluginUtilities.getPersistentProperty(
								project, fileCurrMode, "obvivex.preproc.en"); //$NON-NLS-1$
				}
				else
					s = PluginUtilities.getPersistentProperty(project, 
						projectCurrMode, "obvivex.preproc.en"); //$NON-NLS-1$
				
				boolean useExternalPP = s != null && !s.equals("___obvivex.option.false");
				
				boolean useRemoteCompiler = false;
				
				// The external preprocessor takes precedence: remote compiler settings are read
				// only when no preprocessor is enabled.
				if ( !useExternalPP )
				{					
					if ( useFileOpt && fileCurrMode != null )
					{
						s = PluginUtilities.getPersistentProperty(
							files[i], fileCurrMode, "obvivex.rc.en"); //$NON-NLS-1$
						if ( s == null )					
							s = PluginUtilities.getPersistentProperty(
									project, fileCurrMode, "obvivex.rc.en"); //$NON-NLS-1$
					}
					else
						s = PluginUtilities.getPersistentProperty(project, 
								projectCurrMode, "obvivex.rc.en"); //$NON-NLS-1$
					
					useRemoteCompiler = s != null && !s.equals("___obvivex.option.false");
				}
				
				if ( useExternalPP )
				{
					if ( useFileOpt && fileCurrMode != null )
					{
						cData.preproc = PluginUtilities.getPersistentProperty(
							files[i], fileCurrMode, "obvivex.preproc.prg"); //$NON-NLS-1$
						if ( cData.preproc == null )
							cData.preproc = PluginUtilities.getPersistentProperty(
								project, fileCurrMode, "obvivex.preproc.prg"); //$NON-NLS-1$						
					}
					else
					{
						cData.preproc = PluginUtilities.getPersistentProperty(
								project, projectCurrMode, "obvivex.preproc.prg"); //$NON-NLS-1$
					}
						
					s = null;
					
					if ( useFileOpt && fileCurrMode != null )
					{
						s = PluginUtilities.getPersistentProperty(
							files[i], fileCurrMode, "obvivex.preproc.env"); //$NON-NLS-1$
						if ( s == null )					
							s = PluginUtilities.getPersistentProperty(
									project, fileCurrMode, "obvivex.preproc.env"); //$NON-NLS-1$
					}
					else
						s = PluginUtilities.getPersistentProperty(
							project, projectCurrMode, "obvivex.preproc.env"); //$NON-NLS-1$
			
						
					// The text is parsed by getEnv; when absent, cData.env stays null and the
					// process inherits the environment.
					if ( s != null )
						cData.env = getEnv(s);
				}
				else if ( useRemoteCompiler )
				{
					if ( useFileOpt && fileCurrMode != null )
					{
						cData.host = PluginUtilities.getPersistentProperty(
							files[i], fileCurrMode, "obvivex.rc.host"); //$NON-NLS-1$
						if ( cData.host == null )
							cData.host = PluginUtilities.getPersistentProperty(
								project, fileCurrMode, "obvivex.rc.host"); //$NON-NLS-1$
					}
					else
						cData.host = PluginUtilities.getPersistentProperty(
								project, projectCurrMode, "obvivex.rc.host"); //$NON-NLS-1$
					
					// A fresh client per file; runPcc connects it only when it is not already
					// connected.
					cData.remoteCompilerClient = new Client();
					
					if ( useFileOpt && fileCurrMode != null )
					{
						cData.port = PluginUtilities.getPersistentProperty(
							files[i], fileCurrMode, "obvivex.rc.port"); //$NON-NLS-1$
						if ( cData.port == null )
							cData.port = PluginUtilities.getPersistentProperty(
								project, fileCurrMode, "obvivex.rc.port"); //$NON-NLS-1$						
					}
					else
						cData.port = PluginUtilities.getPersistentProperty(
								project, projectCurrMode, "obvivex.rc.port"); //$NON-NLS-1$
					
					if ( useFileOpt && fileCurrMode != null )
					{
						cData.ppList = PluginUtilities.getPersistentProperty(
							files[i], fileCurrMode, "obvivex.rc.pplist"); //$NON-NLS-1$
						if ( cData.ppList == null )
							cData.ppList = PluginUtilities.getPersistentProperty(
								project, fileCurrMode, "obvivex.rc.pplist"); //$NON-NLS-1$
					}
					else
							cData.ppList = PluginUtilities.getPersistentProperty(
								project, projectCurrMode, "obvivex.rc.pplist"); //$NON-NLS-1$
							

					s = null;

					if ( useFileOpt && fileCurrMode != null )
					{
						s = PluginUtilities.getPersistentProperty(
							files[i], fileCurrMode, "obvivex.rc.genclass"); //$NON-NLS-1$
						if ( s == null )
							s = PluginUtilities.getPersistentProperty(
								project, fileCurrMode, "obvivex.rc.genclass"); //$NON-NLS-1$
					}
					else 
						s = PluginUtilities.getPersistentProperty(
							project, projectCurrMode, "obvivex.rc.genclass"); //$NON-NLS-1$
					
					cData.genCls = s != null && !s.equals("___obvivex.option.false");
					
					if ( useFileOpt && fileCurrMode != null )
					{
						s = PluginUtilities.getPersistentProperty(
							files[i], fileCurrMode, "obvivex.rc.generr"); //$NON-NLS-1$
						if ( s == null )
							s = PluginUtilities.getPersistentProperty(
								project, fileCurrMode, "obvivex.rc.generr"); //$NON-NLS-1$
					}
					else 
						s = PluginUtilities.getPersistentProperty(
							project, projectCurrMode, "obvivex.rc.generr"); //$NON-NLS-1$
					
					cData.genErr = s != null && !s.equals("___obvivex.option.false");
					
					if ( useFileOpt && fileCurrMode != null )
					{
						s = PluginUtilities.getPersistentProperty(
							files[i], fileCurrMode, "obvivex.rc.genlist"); //$NON-NLS-1$
						if ( s == null )
							s = PluginUtilities.getPersistentProperty(
								project, fileCurrMode, "obvivex.rc.genlist"); //$NON-NLS-1$
					}
					else 
						s = PluginUtilities.getPersistentProperty(
							project, projectCurrMode, "obvivex.rc.genlist"); //$NON-NLS-1$
					
					cData.genLst = s != null && !s.equals("___obvivex.option.false");
				}
				
				// A translated-file target is needed both for the preprocessor output and for the
				// translated source returned by the remote compiler.
				if ( cData.preproc != null || 
						(cData.host != null && cData.port != null && cData.ppList != null) )
					cData.translFile = getTranslatedFile(files[i]);
				
				result = build(cData, ol, filesToCompile, filesToDelete, filesWith_G_Option, outDirs, monitor);
				
				if ( monitor != null )
					monitor.worked(PCC_WORK / files.length);		
			}
			
			if ( monitor != null ) 
			{
				if (monitor.isCanceled())
					throw new OperationCanceledException();
				
				monitor.subTask("Compiling java files ..."); //$NON-NLS-1$
			}
			// Get the java files to compile and execute javac 
			Iterator it = outDirs.keySet().iterator();
			for ( ; it.hasNext(); )
				classpath.append(File.pathSeparator).append(it.next());
				
			List compiled = new ArrayList();
			// doCompile consumes the collections filled by every per-file call, so javac runs once
			// per group after all translations are done.
			result &= doCompile(filesToCompile, filesToDelete, filesWith_G_Option, 
					compiled, ObvivexEditorPlugin.getDefault().getJavacCompiler(), 
					classpath.toString(), monitor);
			
			if ( monitor != null )
				monitor.done();
		
			// When a debug session runs on this project, its classes are reloaded; the names are
			// the Java file paths without ".java".
			ObvivexDebugTarget target = ObvivexDebugTarget.getDefault();
			if ( target != null && target.getProject() != null && 
					target.getProject().equals(project) )
			{
				String[] classNames= new String[compiled.size()];
				compiled.toArray(classNames);
				ObvivexDebugTarget.getDefault().reloadClasses(classNames);
			}
			return result;
		}
		catch ( CoreException ex )
		{
			PluginUtilities.log(ex);
			throw ex;
		}
		finally
		{	
			System.setOut(out);
			System.setErr(err);
			// Full refresh so files written through java.io (classes, Java files, translated
			// sources) become visible; the decorator update is posted to the UI thread.
			project.refreshLocal(IResource.DEPTH_INFINITE, null);			
			Display.getDefault().asyncExec(new Runnable()
			{
				public void run()
				{
					PlatformUI.getWorkbench().getDecoratorManager().update("com.obvivex.plugins.editor.resourcedecorator");
				}
			});
		}
	}
	
	/**
	 * Reads one option: with a file mode, the file's value in that mode, else the project's value
	 * in that mode; without one, the project's value in its current mode. Returns null when unset;
	 * callers treat the disabled marker as off.
	 */
	private static String getOption(String fileCurrMode, IFile file, 
			String projectCurrMode, IProject project, String opt)
	{
		String s;
		if ( fileCurrMode != null )
		{
			s = PluginUtilities.getPersistentProperty(
					file, fileCurrMode, opt);
			if ( s == null )					
				s = PluginUtilities.getPersistentProperty(
						project, fileCurrMode, opt);
			
		}
		else
			s = PluginUtilities.getPersistentProperty(
					project, projectCurrMode, opt);
		return s;
	}

	/**
	 * Builds the compiler option list from every known option key, reading each value from res in
	 * resCurrMode (falling back to prj), or from prj in prjCurrMode when resCurrMode is null.
	 * Unset or disabled options are left out. Directory and path values are made absolute against
	 * the project, and -sp= also gets projDir + "/" + srcDir appended after a path separator.
	 */
	private static OptionList getOptionList(IResource res, String resCurrMode, 
			IProject prj, String prjCurrMode, String projDir, String srcDir)
	{
		Vector optVector = new Vector();
		Enumeration en = OptionList.getAllOptionKeys(false);
		while ( en.hasMoreElements() )
		{
			String key = en.nextElement().toString();
			// These keys are never taken from settings: -jj is appended unconditionally at the
			// end, and the per-file -jc, -jj and -jo= values are read separately into CompileData.
			if (key.equalsIgnoreCase("-jc")
					||
				key.equalsIgnoreCase("-jj")
					||
				key.equalsIgnoreCase("-jo=")
					||
				key.equalsIgnoreCase("-ze")
			) 
				continue;
			
			String v = null;
			
			if ( resCurrMode != null )
			{
				v = PluginUtilities.getPersistentProperty(
					res, resCurrMode, key);
				if ( v == null && prj != null )
				{
					v = PluginUtilities.getPersistentProperty(
							prj, resCurrMode, key);
				}
			}
			else if ( prj != null )
				v = PluginUtilities.getPersistentProperty(
						prj, prjCurrMode, key);
			
			if ( v == null || v.equals("___obvivex.option.false") )
				continue;
			
			// Getting options' values
			if ( OptionList.valueIsDirectory(key) || 
					OptionList.valueIsPath(key) )
			{
				StringBuffer val = new StringBuffer();
				val.append(PluginUtilities.buildAbsolutePathList(
						v, prj != null ? prj : res.getProject(), projDir));
				if ( key.equalsIgnoreCase("-sp=") && srcDir != null )
				{
					val.append(File.pathSeparator).append(projDir).append('/').append(srcDir);
				}
				// Key and value are concatenated directly, since keys such as "-sp=" carry their
				// own "=".
				optVector.addElement(key + val.toString());
			}
			else if ( OptionList.hasValue(key) )
				optVector.addElement(key + v);
			else
				optVector.addElement(key);			
		}
		optVector.addElement("-jj"); //$NON-NLS-1$
		String[] tmp = new String[optVector.size()];
		optVector.toArray(tmp);
		return new OptionList(tmp);
	}

	/**
	 * Zero-pads a marker sequence number to four digits: 7 gives "0007"; a five-digit number
	 * passes unchanged because the pad loop then runs zero times.
	 */
	private static String formatProg(int prog)
	{
		StringBuffer result = new StringBuffer();
		String progStr = "" + prog; //$NON-NLS-1$
		for ( int i = 0; i < 4 - progStr.length(); i++ )
			result.append('0');
		result.append(progStr);
		return result.toString();
	}
	
	/**
	 * Compiles one file: clears its markers, resolves the option list and output dir, runs runPcc
	 * (under the project's class loader when there is one), records copy files, turns each message
	 * into a marker, and on success queues the generated Java file for javac and stores
	 * "classFile" and "fileList" on the source. Returns false when any message has type 4.
	 */
	private static boolean build(CompileData cData, OptionList ol,
			Hashtable filesToCompile, final LinkedList filesToDelete,
			LinkedList filesWith_G_Option,
			Hashtable outDirs, IProgressMonitor monitor) throws CoreException
	{		
		cData.origFile.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
		cData.origFile.deleteMarkers("com.obvivex.plugins.editor.ObvivexEditor.ObvivexProblemMarker",
				true, IResource.DEPTH_INFINITE);
		
		if ( cData.translFile != null && cData.translFile.exists() )
		{
			cData.translFile.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
			cData.translFile.deleteMarkers("com.obvivex.plugins.editor.ObvivexEditor.ObvivexProblemMarker",
					true, IResource.DEPTH_INFINITE);
		}

		CompileDataOut cdo = null;

		
		// Markers and messages refer to the translated file when one was produced, else to the
		// original.
		IFile file = cData.translFile != null ? cData.translFile : cData.origFile;
		String origFilename = file.getLocation().toOSString();
		String outDir = cData.outDir;
		String relOutDir = cData.relOutDir;
		if ( ol == null )
		{			
			ol = getOptionList(cData.origFile, cData.fileCurrMode, cData.project, 
					cData.projectCurrMode, cData.projDir, cData.srcDir);
			if ( cData.fileCurrMode != null )
			{
				relOutDir = PluginUtilities.getPersistentProperty(
						cData.origFile, cData.fileCurrMode, "-od=");
				if ( relOutDir == null )
				{
					relOutDir = PluginUtilities.getPersistentProperty(cData.project, cData.fileCurrMode, "-od="); //$NON-NLS-1$
				}
			}
			else
				relOutDir = PluginUtilities.getPersistentProperty(cData.project, 
						cData.projectCurrMode, "-od="); //$NON-NLS-1$
			outDir = PluginUtilities.getAbsolutePath(cData.project, relOutDir);
		}
		
		// Each distinct output dir is recorded once and later joins javac's classpath.
		if ( !outDirs.containsKey(outDir) )
			outDirs.put(outDir, outDir);
		
		// Create the specific output directory with the relOutDir if it doesn't exist
		if ( relOutDir != null && !relOutDir.equals("/")) //$NON-NLS-1$ 
		{
			IPath outPath = new Path(relOutDir).removeTrailingSeparator();
			
			if ( !cData.project.exists(outPath) )
				createFolder(cData.project, cData.project.getFolder(outPath), outPath);
		}
		
		ClassLoader cl = PluginUtilities.getClassLoader(
				cData.project, cData.projectCurrMode);
		if ( cl != null )
		{
			// The context class loader is swapped in for the pcc run and put back afterwards.
			ClassLoader clSave = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(cl);
			cdo = runPcc(cData, origFilename, ol, outDir, monitor);
			Thread.currentThread().setContextClassLoader(clSave);
		}
		else
			cdo = runPcc(cData, origFilename, ol, outDir, monitor);

		Vector errors;
		// ErrorsExt exposes its own list, plain Errors gives all messages, and a null errors
		// object yields no markers.
		if ( cdo.errors instanceof ErrorsExt )
			errors = ((ErrorsExt)cdo.errors).getErrors();
		else if ( cdo.errors != null )
			errors = cdo.errors.getAllMessages();
		else
			errors = new Vector();
		
		// The list of copy files
		CopyFileName[] fileNames = PluginUtilities.getCopyFileNames(cdo.copyFileNames);

		StringBuffer fileList = new StringBuffer();
		if ( fileNames.length > 0 )
		{
			for ( int j = 0; j < fileNames.length; j++ )
			{
				String fn = 
					PluginUtilities.makeRelative(fileNames[j].getCopy(), cData.project);
				IFile copy = cData.project.getFile(fn);					
				if ( !copy.exists() )
					copy = PluginUtilities.findCopyFile(new File(fileNames[j].getCopy()).getName(),
							cData.projectCurrMode, cData.project);
				if ( copy != null && copy.exists() )
				{
					try
					{
						// Delete the markers of the copy file
						copy.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
					}
					catch ( CoreException ex )
					{
					}
				}
				else
					linkCopyFile(fileNames[j].getCopy(), cData);
				
				// fn is the makeRelative result even when the copy was found elsewhere; this text
				// becomes the "fileList" property read by needsToBeCompiled.
				fileList.append(fn + " ");				 //$NON-NLS-1$
			}
		}
		boolean ok = true;
		// prog numbers the markers created in this call, shared by message and info markers, so
		// ids run 0001, 0002 and so on within the file.
		int prog = 1;
		Enumeration errorEnum = errors.elements();
		boolean isMainFile = false;
		while ( errorEnum.hasMoreElements() ) 
		{
			ErrorObj error = 
				PluginUtilities.convertToErrorObj(errorEnum.nextElement());
			
			if ( error == null )
				continue;
			boolean isError = true;
			IMarker marker = null;
			isMainFile = error.getFilename().equalsIgnoreCase(file.getName());
			// Messages whose extra text starts with "-g" are dropped when this builder compiles
			// the Java file with javac, that is when jc is set or jj is not.
			if ( error.getOther() != null && error.getOther().startsWith("-g") )
			{
				if ( cData.jc || !cData.jj )
					isError = false;
			}
			// A message without a path never becomes a marker.
			isError &= error.getPathFilename().length() > 0;
			if ( isError ) 
			{
				boolean isExtFile = false;
				int severity = -1;
				switch (error.getErrorType())
				{
				case 1: // CObol Information Message
					severity = IMarker.SEVERITY_INFO;
					break;
				case 2: // Warning Message
				case 3: // [Expired] Warning Message
					severity = IMarker.SEVERITY_WARNING;
					break;
				case 4: // Error Message
					ok = false;
					severity = IMarker.SEVERITY_ERROR;
					break;
				}
				
				
				if ( isMainFile )
				{
					// With wu off, message number 108 in the main file gets the plugin's separate
					// warning marker type instead of a problem marker; in a copy file it gets no
					// marker at all.
					if ( !cData.wu && error.getErrorNumber() == 108 )
						marker = file.createMarker("com.obvivex.plugins.editor.ObvivexEditor.ObvivexWarningMarker");
					else
						marker = file.createMarker(IMarker.PROBLEM);
				}
				else
				{
					IFile copy = cData.project.getFile(
							PluginUtilities.makeRelative(error.getPathFilename(), cData.project));
					
					if ( copy == null || !copy.exists() )
					{
						String copyname = new File(error.getPathFilename()).getName();
						copy = PluginUtilities.findCopyFile(copyname, cData.projectCurrMode, cData.project);
					}
					if ( copy != null && copy.exists() ) 
					{
						if ( !cData.wu && error.getErrorNumber() == 108 )
							;
						else
						{
							marker = copy.createMarker(IMarker.PROBLEM);
							int lineNumber = 0;
							// The line of the COPY statement in the main file is found by
							// comparing the copy path, with forward slashes, to the message path;
							// the first match wins and 0 means none.
							for ( int i = 0; i < fileNames.length && lineNumber == 0; i++ )
							{
								if ( fileNames[i].getCopy().replace('\\', '/').equals(error.getPathFilename()) )
									lineNumber = fileNames[i].getLineNumber(); 
							}
							if ( lineNumber > 0 )
							{
								// At most one info marker per COPY line: an existing INFO-severity
								// problem marker on that line is reused, so ten messages from one
								// copy add a single pointer in the main file.
								IMarker[] markers = file.findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO);
								IMarker infoMarker = null;
								for ( int i = 0; i < markers.length && infoMarker == null; i++ )
								{
									if ( markers[i].getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR) == IMarker.SEVERITY_INFO &&
											markers[i].getAttribute(IMarker.LINE_NUMBER, 0) == lineNumber )
											infoMarker = markers[i];
								}
								if ( infoMarker == null )
								{
									infoMarker = file.createMarker(IMarker.PROBLEM);
									infoMarker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
									infoMarker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
									infoMarker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
									StringBuffer location = new StringBuffer(file.getName());
									location.append(" ["); //$NON-NLS-1$
									location.append("id="); //$NON-NLS-1$
									location.append(formatProg(prog++));
									location.append(',');
									location.append("line="); //$NON-NLS-1$
									location.append(lineNumber);
									location.append(']');
									infoMarker.setAttribute(IMarker.LOCATION, location.toString());
									infoMarker.setAttribute(IMarker.MESSAGE, VresourceBundle.getString("copy_err_msg")); //$NON-NLS-1$
								}
							}
						}
					}
					else
					{
						marker = file.createMarker(IMarker.PROBLEM);
						isExtFile = true;
					}
				}
				if ( isExtFile )
					marker.setAttribute(IMarker.LINE_NUMBER, 1);
				else if ( marker != null )
				{
					marker.setAttribute(IMarker.LINE_NUMBER, error.getLineNumber());
					StringBuffer location = new StringBuffer(file.getName());
					location.append(" ["); //$NON-NLS-1$
					location.append("id="); //$NON-NLS-1$
					location.append(formatProg(prog++));
					if ( !file.getName().equals(error.getFilename()) )
					{
						location.append(',');	
						location.append(error.getFilename());
					}
					location.append(',');
					location.append("line="); //$NON-NLS-1$
					location.append(error.getLineNumber());
					location.append(']');
					marker.setAttribute(IMarker.LOCATION, location.toString());
					marker.setAttribute(IMarker.MESSAGE, error.getMessage());
					marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
					marker.setAttribute(IMarker.SEVERITY, severity);
				}
			}
		}
		ObvivexEditor ed;
		// An open editor on the source is reconciled so it reflects the new markers.
		if ( cData.origFile != null && 
				((ed = PluginUtilities.findObvivexEditorForInput(
						cData.origFile)) != null ) )
		{
			((ObvivexReconcilingStrategy) ed.getConfiguration().
				getReconciler(null).getReconcilingStrategy(
					IDocument.DEFAULT_CONTENT_TYPE)).reconcile(null);
		}
		
		if ( ok )
		{
			String className;
			// For a local pcc run, the Java file goes under outDir by package: "a.b.Prog" becomes
			// outDir/a/b/Prog.java, after outDir/Prog.java is renamed into place when the name has
			// a package.
			if ( cdo.pcc != null )
			{
				
				String fullClassName = cdo.pcc.getFullClassName();
				className = getJavaFilename(fullClassName, cData.project, relOutDir);
				String javafilename = outDir + '/' + className + ".java"; //$NON-NLS-1$
				File javafile = new File(javafilename);
				if ( !className.equals(fullClassName) )
				{	
					File f = new File(outDir + '/' + cdo.pcc.getClassName() + ".java"); //$NON-NLS-1$
					f.renameTo(javafile);
				}
				// The Java file is queued for javac only when jc is set or jj is not; it is also
				// queued for deletion after javac when jj is not set, and for SMAP generation when
				// -g is in the option list.
				if ( cData.jc || !cData.jj ) {
					
					LinkedList ll = (LinkedList) filesToCompile.get(cData.jo);
					if (ll == null) {
						ll = new LinkedList();
						filesToCompile.put(cData.jo, ll);
					}
					ll.add(javafilename);
					if ( ol.getOption("-g") != null ) { //$NON-NLS-1$
						filesWith_G_Option.add(javafilename); 
					}
					
					if ( ok && !cData.jj ) {
						filesToDelete.add(javafilename); 
					}
				}
			}
			else
			{
				// After a server-side compile there is no Pcc; the last dotted segment of the
				// returned name is used, so "a.b.Prog" gives "Prog".
				className = cdo.className;
				int idx = className.lastIndexOf('.');
				if ( idx >= 0 )
					className = className.substring(idx + 1);
			}
			// Saves the class name as a persistent property of the current file
			PluginUtilities.setResourcePersistentProperty(
					cData.origFile, "classFile", className + ".class"); //$NON-NLS-1$
			PluginUtilities.setResourcePersistentProperty(
					cData.origFile, "fileList", fileList.toString());
		}
		else
		{
			// On failure both properties are cleared.
			PluginUtilities.setResourcePersistentProperty(
					cData.origFile, "classFile", null);
			PluginUtilities.setResourcePersistentProperty(
					cData.origFile, "fileList", null);
		}
		return ok;
	}
	
	/**
	 * Links a copy file that exists on disk but not in the project into the first copy folder of
	 * the current mode, by file name, unless a member with that name is already there; does
	 * nothing when the file is missing or no copy folder is set.
	 */
	private static void linkCopyFile(String copyPath, CompileData cData) throws CoreException
	{
		File f = new File(copyPath);
		if ( f.exists() )
		{
			IContainer[] copyFolder = PluginUtilities.getCopyFolders(cData.project, cData.projectCurrMode);
			if ( copyFolder != null && copyFolder.length > 0 )
			{
				Path path = new Path(f.getName());
				if ( PluginUtilities.findMember(copyFolder[0], path) == null )
					PluginUtilities.createLinkFile(copyFolder[0].getFile(path), f.toURI());
			}
		}
	}
	
	/**
	 * Starts a process through DebugPlugin.exec; a CoreException becomes null, which runPcc
	 * reports as a missing program.
	 */
	private static Process createProcess(String[] runArgs, File workDir, String[] env)
	{
		Process p;
		try
		{
			p = DebugPlugin.exec(runArgs, workDir, env);
			return p;
		}
		catch(CoreException ex)
		{
			return null;
		}
	}
	
	/**
	 * Produces the compile result for one file along one of three paths: an external preprocessor
	 * writes the translated file and pcc then runs locally on it; the remote compiler
	 * preprocesses, and may also compile, on a server; otherwise pcc runs locally on the original.
	 * Failures on the first two paths throw InternalErrorException, which ends the whole build.
	 */
	private static CompileDataOut runPcc(CompileData cData,
			String origFilename, OptionList ol, String outDir, IProgressMonitor monitor) throws InternalErrorException
	{
		CompileDataOut result = null;
		
		if ( cData.preproc != null && cData.preproc.length() > 0  )
		{
			
			String translFilename = cData.projDir + File.separator +
				cData.translFile.getProjectRelativePath().toOSString(); 
			
			/**
			 * We must create here the missing folders for the preprocessor.
			 * The goal is to prevent preprocessor which does not 
			 * work if the folders do not exist.
			 * This assumes that:
			 * 2 - source folder must be an immediate member of the root
			 */
			int n = cData.origFile.getFullPath().segmentCount()-3;
			if ( n > 0 )
			{
				IFolder tf = null;
				try
				{
					tf = PluginUtilities.getTranslatedFolder(cData.project);
				}
				catch ( CoreException ex )
				{
				}
				String path = ""; //$NON-NLS-1$
				for ( int i = 0; i < n; i++ )
				{
					String segment = cData.origFile.getFullPath().segment(i+2);
					if ( i > 0 )
						path += File.separator;
					path += segment;
					IFolder subfld = tf.getFolder(path);
					if ( !subfld.exists() )
						PluginUtilities.createFolder(subfld);
				}
			}
			
			String preprocPath = cData.preproc;
			// A relative preprocessor path is resolved against the project root.
			if ( !new File(preprocPath).isAbsolute() )
				preprocPath = cData.projDir + '/' + preprocPath;
			
			// The preprocessor gets the source's simple name, runs in the source's own directory,
			// and receives the absolute output path.
			final String[] runArgs = new String[]{
					preprocPath,
					cData.origFile.getName(),
					cData.translFile.getLocation().toOSString()
				};
			final Process p = createProcess(runArgs, cData.origFile.getLocation().toFile().getParentFile(), cData.env);
			
			if ( p == null )
				throw new InternalErrorException(
						VresourceBundle.getString("program_not_exist_msg") + ": " + cData.preproc);  //$NON-NLS-1$//$NON-NLS-2$
			
			IOConsole console = ObvivexEditorPlugin.getDefault().getConsole(); 
			// Both output streams are drained on separate threads into the console, so the child
			// does not block on a full pipe while waitFor runs.
			redirOutputToConsole(console, p, p.getInputStream());
			redirOutputToConsole(console, p, p.getErrorStream());
			
			ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
			
			Thread pollingThread = null;
			if ( monitor != null )
			{
				// Checks the monitor every second and kills the preprocessor on cancel; it is
				// interrupted after waitFor to end its loop.
				pollingThread = new Thread() 
				{
					public void run()
					{
						while (true)
						{
							try
							{
								Thread.sleep(1000);
								if ( monitor.isCanceled() )
									p.destroy();
							}
							catch(InterruptedException ex)
							{
								break;
							}
						}
					}
				};
				pollingThread.start();
			}
			
			// If waitFor is interrupted, exitCode stays -1 and the file counts as failed.
			int exitCode = -1;
			try
			{
				exitCode = p.waitFor();
			}
			catch ( InterruptedException ex )
			{
				
			}
			
			if ( monitor != null )
				pollingThread.interrupt();
			
			try
			{
				// Refreshed so exists() sees a file the external program wrote outside the
				// workspace API.
				cData.translFile.refreshLocal(0, null);
			}
			catch( CoreException ex )
			{
				
			}
			if ( exitCode != 0 || !cData.translFile.exists() )
				throw new InternalErrorException(VresourceBundle.getString("failed_preproc_msg")
						+ " " + cData.preproc); //$NON-NLS-1$
			// pcc below now compiles the translated file instead of the original.
			origFilename = translFilename;
		}
		else if ( cData.host != null && cData.host.length() > 0 &&
				cData.port != null && cData.port.length() > 0 &&
				cData.ppList != null && cData.ppList.length() > 0)
		{
			
			// createTranslatedFolder builds the folder tree and returns the absolute translated
			// path, as in the preprocessor branch.
			String translFilename = createTranslatedFolder(cData);
			
			cData.remoteCompilerClient.setHostName(cData.host);
			cData.remoteCompilerClient.setPortNumber(Integer.parseInt(cData.port));
			cData.remoteCompilerClient.setCompileOnServer(cData.genCls);
			cData.remoteCompilerClient.setCreateErrorFile(cData.genErr);
			cData.remoteCompilerClient.setCreateListingFile(cData.genLst);
			
			// ppList is a comma-separated list of preprocessor names, so "a,b" gives two names.
			StringTokenizer stn = new StringTokenizer(cData.ppList, ","); //$NON-NLS-1$
			
			String[] ppNames = new String[stn.countTokens()];
			int i = 0;
			while ( stn.hasMoreTokens() )
				ppNames[i++] = stn.nextToken();
			
			cData.remoteCompilerClient.setPreprocessorNames(ppNames);
			cData.remoteCompilerClient.setSourceFiles(new String[]{cData.origFile.getLocation().toOSString()});
			
			// When the server also compiles, the option list is rebuilt: -jj is dropped unless jj
			// is set, and -jc plus -jo= are added when jc is set, since getOptionList left them
			// out.
			if ( cData.genCls )  
			{		
				// We must exclude some options
				Enumeration keys = ol.getAllKeys();
				Vector<String> newOpts = new Vector<String>();
				while ( keys.hasMoreElements() )
				{
					String k = keys.nextElement().toString();
					if ( !cData.jj && k.equals("-jj") ) //$NON-NLS-1$
						continue;
					// getOption returns the value part, so key plus value rebuilds text such as
					// "-sp=" followed by a path.
					newOpts.addElement(k + ol.getOption(k));
				}
				
				if ( cData.jc )
				{
					newOpts.addElement("-jc"); //$NON-NLS-1$
					if ( cData.jo != null )
						newOpts.addElement("-jo=" + cData.jo); //$NON-NLS-1$
				}
				
				ol = new OptionList(newOpts.toArray(new String[newOpts.size()]));		
			}

			cData.remoteCompilerClient.setOptionList(ol);
			
			OutputData output = null;
			try
			{
				// Resume connection
				if ( !cData.remoteCompilerClient.isConnected() )
					cData.remoteCompilerClient.connect();
				
				Thread pollingThread = null;
				final Thread currThread = Thread.currentThread();
				if ( monitor != null )
				{
					// On cancel this thread interrupts the compiling thread and disconnects the
					// client; NotConnectedException is ignored.
					pollingThread = new Thread()
					{
						public void run()
						{
							while (true)
							{
								try
								{
									Thread.sleep(1000);
									if ( monitor.isCanceled() )
									{
										currThread.interrupt();
										try
										{
											cData.remoteCompilerClient.disconnect();
										}
										catch ( NotConnectedException ex )
										{
											
										}
									}
								}
								catch(InterruptedException ex)
								{
									break;
								}
							}
						}
					};
					pollingThread.start();
				}
				try
				{
					cData.remoteCompilerClient.compile();
				}
				finally
				{
					if ( monitor != null )
						pollingThread.interrupt();
				}
				output = cData.remoteCompilerClient.getOutput();
			}			
			catch ( Exception ex )
			{
				// The remote compilation failed.
				throw new InternalErrorException(VresourceBundle.getString("failed_rc_msg")
						+ ": " + ex.getMessage()); //$NON-NLS-1$
			}
			
			if ( output != null )
			{
				IOConsole console = ObvivexEditorPlugin.getDefault().getConsole(); 
				// Server stdout and stderr are shown in the console after the call returns.
				PrintStream ps = new PrintStream(console.newOutputStream());
				if ( output.getStdOut() != null )
					ps.println(output.getStdOut());
				if ( output.getStdErr() != null )
					ps.println(output.getStdErr());
				ps.close();
				// Only the first preprocessor output entry is read, matching the single source
				// file set above; a nonzero exit code or missing output throws.
				if ( output.getExitCode() == 0 &&
						output.getPreProcessorFilesOutput() != null )
				{
					PPFileOutput[] ppfo = output.getPreProcessorFilesOutput();
					String sourceFilePath = new File(ppfo[0].getSourceFileName()).getParent(); 
					if ( sourceFilePath == null )
						sourceFilePath = "."; //$NON-NLS-1$
					if ( ppfo[0].getTranslatedFile() != null )
					{
						writeFile(ppfo[0].getTranslatedFile().getContent(),
								cData.translFile.getLocation().toOSString());
					
						if ( ppfo[0].getErrorFile() != null )
						{
							 // Error and listing files go to the -eo= and -lo= directories when
							 // set, else next to the source; only the file name of the server path
							 // is kept.
							 String dir = ol.getOption("-eo="); //$NON-NLS-1$
							 if ( dir == null )
								 dir = cData.origFile.getParent().getLocation().toOSString();
							 
							writeFile(ppfo[0].getErrorFile().getContent(),
									dir + File.separator + 
									new File(ppfo[0].getErrorFile().getPath()).getName() //$NON-NLS-1$
									);
						}
						if ( ppfo[0].getListingFile() != null )
						{
							 String dir = ol.getOption("-lo="); //$NON-NLS-1$
							 if ( dir == null )
								 dir = cData.origFile.getParent().getLocation().toOSString();							
							writeFile(ppfo[0].getListingFile().getContent(),
									dir + File.separator + 
									new File(ppfo[0].getListingFile().getPath()).getName() //$NON-NLS-1$
									);
						}
						
						// The server's messages, copy names and class name form the result here,
						// so no local pcc run follows.
						if ( cData.remoteCompilerClient.getCompileOnServer() )
						{
							result = new CompileDataOut();
							result.errors = ppfo[0].getErrors();
							result.copyFileNames = ppfo[0].getCopyFileNames();
							result.className = ppfo[0].getFullClassName();
							
							if ( ppfo[0].getJavaFile() != null )
							{
								writeFile(ppfo[0].getJavaFile().getContent(),
										outDir + File.separator + 
										new File(ppfo[0].getJavaFile().getPath()).getName() //$NON-NLS-1$
										);
							}							
							if ( ppfo[0].getIscobolListingFile() != null )
							{
								 String dir = ol.getOption("-lo="); //$NON-NLS-1$
								 if ( dir == null )
									 dir = cData.origFile.getParent().getLocation().toOSString();								
								writeFile(ppfo[0].getIscobolListingFile().getContent(),
										dir + File.separator + 
										new File(ppfo[0].getIscobolListingFile().getPath()).getName() //$NON-NLS-1$
										);
							}
							if ( ppfo[0].getIscobolErrorFile() != null )
							{
								 String dir = ol.getOption("-eo="); //$NON-NLS-1$
								 if ( dir == null )
									 dir = cData.origFile.getParent().getLocation().toOSString();								
								writeFile(ppfo[0].getIscobolErrorFile().getContent(),
										dir + File.separator + 
										new File(ppfo[0].getIscobolErrorFile().getPath()).getName() //$NON-NLS-1$
										);
							}
							if ( ppfo[0].getClassFiles() != null )
							{
								// Server class file paths keep their relative path; each is
								// written only if its canonical location lies under -od=, so a
								// path leading out of that folder is skipped.
								String dir = ol.getOption("-od="); //$NON-NLS-1$
								for ( int idx = 0; idx < ppfo[0].getClassFiles().length; idx++ )
								{
									String classFilename = dir + File.separator + 
											new File(ppfo[0].getClassFiles()[idx].getPath()); //$NON-NLS-1$
									if ( isInsideFolder(dir, classFilename) )
										writeFile(ppfo[0].getClassFiles()[idx].getContent(),
												classFilename
												);
								}
							}
						}
					}
					try
					{
						// Refresh from the translated file's parent so the written files are seen
						// by the workspace.
						cData.translFile.getParent().refreshLocal(IResource.DEPTH_INFINITE, null);
					}
					catch(CoreException ex)
					{
						
					}
					origFilename = translFilename;
				}
				else
					throw new InternalErrorException(VresourceBundle.getString("failed_rc_msg")      //$NON-NLS-1$
							+ " " + output.getStdErr());  //$NON-NLS-1$
			}
			else
				throw new InternalErrorException(VresourceBundle.getString("failed_rc_msg"));  //$NON-NLS-1$
		}
		
		// Reached for the preprocessor path, for the remote path without server compile, and for
		// plain local compiles.
		if ( result == null )
		{
			// -sp= is read as stored, file then project in the file's mode, else project mode, and
			// passed to pccRun beside the option list.
			String spOpt = null;
			
			if ( cData.fileCurrMode != null )
			{
				spOpt = PluginUtilities.getPersistentProperty(
						cData.origFile, cData.fileCurrMode, "-sp=");
				if ( spOpt == null )
					spOpt = PluginUtilities.getPersistentProperty(cData.project, cData.fileCurrMode, "-sp=");
			}
			else
				spOpt = PluginUtilities.getPersistentProperty(
						cData.project, cData.projectCurrMode, "-sp=");
			
			Pcc pcc = PluginUtilities.pccRun(origFilename, outDir, 
					cData.propertyFile, ol, spOpt, cData.javac, null, cData.wu, true, cData.origFile);
			
			result = new CompileDataOut();
			result.pcc = pcc;
			result.errors = pcc.getErrors();
			result.copyFileNames = pcc.getCopyFilesNames();
		}
		
		return result;		
	}
	
	/**
	 * True when filename's canonical path lies strictly below dir. For dir "out" and
	 * "out/../x.class" the canonical parent is outside "out", giving false. Errors while resolving
	 * paths give false.
	 */
	private static boolean isInsideFolder(String dir, String filename)
	{
		try
		{
			File base = new File(dir + File.separator).getCanonicalFile();
			File target = new File(filename).getCanonicalFile();
			for ( File f = target.getParentFile(); f != null; f = f.getParentFile() )
			{
				if ( f.equals(base) )
					return true;
			}
			return false;
		}
		catch(IOException ex)
		{
			return false;
		}
	}
	
	/**
	 * Writes bytes to filename, replacing any existing file. IOExceptions are printed, not thrown;
	 * during a build System.err points at the discarding stream, so they are not shown.
	 */
	static void writeFile(byte[] bytes, String filename)
	{
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(filename);
			out.write(bytes);
			out.close();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Merges newline-separated NAME=VALUE lines over this process's environment and returns sorted
	 * "NAME=VALUE" strings for exec. Names compare case-insensitively, so "path=x" replaces the
	 * value of an existing "PATH" while keeping that key's spelling. Lines without "=" are
	 * skipped, and "FOO=" sets an empty value.
	 */
	private static String[] getEnv(String envStr)
	{
		StringTokenizer stn = new StringTokenizer(envStr, "\n"); //$NON-NLS-1$
		TreeMap env = new TreeMap(new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				return o1.toString().compareToIgnoreCase(o2.toString());
			}
			
			public boolean equals(Object o)
			{
				return false;
			}
		});
		
		env.putAll(System.getenv());
		for ( ; stn.hasMoreTokens(); )
		{
			String s = stn.nextToken();
			int idx = s.indexOf('=');
			if ( idx >= 0 ) {
				String k = s.substring(0, idx);
				if ( idx < s.length()-1 )
					env.put(k, s.substring(idx+1));
				else
					env.put(k, ""); //$NON-NLS-1$
			}
		}
		String[] result = new String[env.size()];
		int i = 0;
		for ( Iterator iterator = env.keySet().iterator(); iterator.hasNext(); )
		{
			String k = iterator.next().toString();
			result[i++] = k + "=" + env.get(k).toString(); //$NON-NLS-1$
		}
		return result;
	}
	
	/**
	 * Creates fld after recursively creating any missing parent folders: "a/b/c" creates "a", then
	 * "a/b", then "a/b/c".
	 */
	private static void createFolder(IProject prj, IFolder fld, IPath path) throws CoreException
	{
		if ( path.segmentCount() > 1 )
		{
			IPath newPath = path.removeLastSegments(1);
			if ( !prj.exists(newPath) )
				createFolder(prj, prj.getFolder(newPath), newPath);
		}
		PluginUtilities.createFolder(fld);
	}
	
	
	/**
	 * Same folder-tree creation as the preprocessor branch of runPcc, used by the remote path;
	 * returns projDir plus the translated file's project-relative path.
	 */
	private static String createTranslatedFolder(CompileData cData)
	{
		
			String translFilename = cData.projDir + File.separator +
				cData.translFile.getProjectRelativePath().toOSString(); 
			
			/**
			 * We must create here the missing folders for the preprocessor.
			 * The goal is to prevent preprocessor which does not 
			 * work if the folders do not exist.
			 * This assumes that:
			 * 2 - source folder must be an immediate member of the root
			 */
			int n = cData.origFile.getFullPath().segmentCount()-3;
			if ( n > 0 )
			{
				IFolder tf = null;
				try
				{
					tf = PluginUtilities.getTranslatedFolder(cData.project);
				}
				catch ( CoreException ex )
				{
				}
				String path = ""; //$NON-NLS-1$
				for ( int i = 0; i < n; i++ )
				{
					String segment = cData.origFile.getFullPath().segment(i+2);
					if ( i > 0 )
						path += File.separator;
					path += segment;
					IFolder subfld = tf.getFolder(path);
					if ( !subfld.exists() )
						PluginUtilities.createFolder(subfld);
				}
			}
			return translFilename;
	}
	
	/**
	 * Turns a dotted class name into a slash path, creating each package folder under outDir as
	 * needed: "a.b.Prog" with outDir "bin" creates "bin/a" and "bin/a/b" and returns "a/b/Prog". A
	 * name without dots is returned unchanged, and with outDir "" or "/" no folders are created.
	 */
	private static String getJavaFilename(String className, IProject project, String outDir)
	{
		StringTokenizer st = new StringTokenizer(className, "."); //$NON-NLS-1$
		int n = st.countTokens()-1;
		if ( n <= 0 )
			return className;
		StringBuffer path = new StringBuffer();
		for ( int i = 0; i < n; i++ )
		{
			path.append(st.nextToken());
			if ( outDir.length() > 0 && !outDir.equals("/")) //$NON-NLS-1$
			{		
				Path p = new Path(outDir + '/' + path.toString());
				if ( !project.exists(p) )
					PluginUtilities.createFolder(project.getFolder(p));
			}
			path.append('/');
		}
		
		path.append(st.nextToken());
		return path.toString();
	}
	
	/**
	 * Groups a set  of java files by javac option (-jo)  and files size (< 5M).
	 */
	private static JavacCompileData[] groupFiles(Hashtable filesToCompile, 
			int[] numFiles)
	{
		// numFiles[0] is increased by every listed file so doCompile can split JAVAC_WORK. Within
		// one -jo= key a running size decides when a group closes: once it reaches MAX_JAVA_SIZE
		// the files counted so far form one group. With two 1 MB files the loop ends with len 3,
		// the decrement makes it 2, and both go into one group copied from the end of the array.
		Vector result = new Vector();
		Iterator it = filesToCompile.keySet().iterator();
		for ( ; it.hasNext(); )
		{
			
			JavacCompileData co = new JavacCompileData();
			co.jo = it.next().toString();
			LinkedList list = (LinkedList) filesToCompile.get(co.jo);
			
			long size = 0;
			
			String[] javafiles = new String[list.size()];
			list.toArray(javafiles);
			numFiles[0] += list.size();
			int len = 1;
			for ( int i = 0; i < javafiles.length; i++, len++ )
			{
				long length = new File(javafiles[i]).
					length();
				
				if ( (size += length) >= MAX_JAVA_SIZE )
				{
					co.files = new String[len];
					System.arraycopy(javafiles, i - len + 1, co.files, 0, len);
					result.addElement(co);
					size = 0;
					JavacCompileData tmp = co;
					co = new JavacCompileData();
					co.jo = tmp.jo;
					len = 1;
				}
			}
			
			if ( --len > 0 )
			{
				co.files = new String[len];
				System.arraycopy(javafiles, javafiles.length - len, co.files, 0, len);
				result.addElement(co);
			}
		}
		JavacCompileData[] compileData = new JavacCompileData[result.size()];
		result.toArray(compileData);
		return compileData;		
	}
	
	/**
	 * Runs javac once per group from groupFiles, with the global options from the preference
	 * store, then the group's -jo= tokens, -classpath and the files. Returns false when javac is
	 * not configured or any run exits nonzero; a failure to start javac is only logged. Afterwards
	 * it generates SMAP data for -g files and deletes the queued Java files.
	 */
	private static boolean doCompile(Hashtable filesToCompile, final List filesToDelete,
			final List filesWith_G_Option,
			List compiled, 
			String javac, final String classpath, final IProgressMonitor monitor)
	{
		if ( javac == null || javac.length() == 0 )
			return false;
		
		boolean result = true;
		
		// Perform the actual compilation
		IPreferenceStore store = ObvivexEditorPlugin.getDefault().getPreferenceStore();
		String conf;
		// The stored preference wins, else the store's default; the value is split on whitespace.
		if ( store.contains("obvivex.compiler.javac.options") ) //$NON-NLS-1$
			conf = store.getString("obvivex.compiler.javac.options"); //$NON-NLS-1$
		else
			conf = store.getDefaultString("obvivex.compiler.javac.options"); //$NON-NLS-1$
	
		String[] javacCompOpts = null;		
		 
		if ( conf.length() > 0 ) {
			StringTokenizer st = new StringTokenizer(conf);
			javacCompOpts = new String[st.countTokens()];
			for ( int i = 0; st.hasMoreTokens(); i++ )
			{
				javacCompOpts[i] = st.nextToken();
			}
		}
		int[] numFiles = new int[1];
		
		
		JavacCompileData[] compObjs = groupFiles(filesToCompile, numFiles);
		for ( int i = 0; i < compObjs.length; i++ )
		{
			Vector cmdLine = new Vector();
			cmdLine.addElement(javac);
			if ( javacCompOpts != null )
			{
				cmdLine.addAll(Arrays.asList(javacCompOpts));
			}

			// Java other options ( -jo )
			if ( compObjs[i].jo.length() > 0 )
			{
				StringTokenizer st = new StringTokenizer(compObjs[i].jo);
				for ( ; st.hasMoreTokens(); )
				{
					cmdLine.addElement(st.nextToken());
				}
			}
			cmdLine.addElement("-classpath"); //$NON-NLS-1$
			cmdLine.addElement(classpath);
			for ( int j = 0; j < compObjs[i].files.length; j++ )
			{
				cmdLine.addElement(compObjs[i].files[j]);
				String className = compObjs[i].files[j];
				className = 
					className.substring(0, 
						className.length() - ".java".length()); //$NON-NLS-1$
				// compiled receives each path without ".java"; build passes these names to the
				// debug target.
				compiled.add(className);
			}
			
			String[] args = new String[cmdLine.size()];
			cmdLine.toArray(args);
			try
			{
				final Process p = DebugPlugin.exec(args, null);
				// stderr is read on its own thread and, when not empty, logged as an error status
				// through the console plugin's log; stdout is not read.
				Thread tr = new Thread()
				{
					public void run()
					{
						BufferedReader in =
							new BufferedReader(new InputStreamReader(p.getErrorStream()));
						StringBuffer error = new StringBuffer();
						try {
							String s;
							while ( (s = in.readLine()) != null ) {
								error.append(s).append(eol);
							}
							
							if ( error.length() > 0 ) {
				             	ConsolePlugin.log(
				             			ConsolePlugin.newErrorStatus(
				             					error.toString(), 
				             					null));
							}
						} 
						catch ( IOException ex ) {
							PluginUtilities.log(ex);
				        }
					}
				};
				tr.start();
				if ( p.waitFor() != 0 )
					result = false;
				
				if ( monitor != null )
					monitor.worked((JAVAC_WORK/numFiles[0]) * compObjs[i].files.length);
			}
			catch(Exception ex)
			{
				DebugPlugin.logMessage("'" + javac + "' " + VresourceBundle.getString("not_found_msg"), ex); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		// Runs before the deletions below, since it only handles Java files that still exist;
		// SMAPGenerator is given the path without ".java" and its IOException is ignored.
		ListIterator it = filesWith_G_Option.listIterator();
		for ( ; it.hasNext(); )
		{
			String classFilename =  it.next().toString();
			File f = new File(classFilename);
			if ( f.exists() )
			{
				// Removes the '.java' extension
				classFilename = classFilename.substring(0, classFilename.length() - 5);
				try
				{
					new SMAPGenerator(classFilename);
				}
				catch (IOException e)
				{
				}
			}
		}
		
		// Java files not meant to be kept are removed after javac has read them.
		for ( it = filesToDelete.listIterator(); it.hasNext(); )
		{
			File f = new File(it.next().toString());
			if ( f.exists() )
				f.delete();	
		}
		
		if ( monitor != null )
			monitor.worked(DELETE_WORK);	
		
		return result;
	}
	
	/**
	 * Reads a process stream to its end on a new thread and writes the whole text to the console
	 * in one piece, so nothing appears until that stream closes.
	 */
	private static void redirOutputToConsole(final IOConsole console, 
			final Process p, final InputStream is)
	{
		
		Thread tr = new Thread()
		{
			public void run()
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				StringBuffer error = new StringBuffer();
				try
				{
					String s;
					while ( (s = in.readLine()) != null )
						error.append(s).append(eol);
					if ( error.length() > 0 )
					{
						PrintStream ps = new PrintStream(console.newOutputStream());
						ps.print(error.toString());
						ps.close();
					}
				}
				catch(IOException ex)
				{
					PluginUtilities.log(ex);
				}
			}
		};
		tr.start();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.internal.events.InternalBuilder#clean(org.eclipse.core.runtime.IProgressMonitor)
	 */
	protected void clean(IProgressMonitor monitor) throws CoreException
	{
		// Runs the extension clean, then for each setting mode other than "Default" deletes every
		// .class and .java file under that mode's output dir (the project root when -od= is unset,
		// disabled, "" or "/"), and finally deletes the translated folder.
		IProject project = getProject();
		
		IObvivexProjectBuilder builder = (IObvivexProjectBuilder) ispbAdaptable.getAdapter(IObvivexProjectBuilder.class);
		if ( builder != null )
			builder.clean(project, new SubProgressMonitor(monitor, 1));
		
		final Vector fileToDelete = new Vector();
		
		String[] currModes = PluginUtilities.getSettingModes(project);
		HashMap map = new HashMap();
		for ( int i = 0; i < currModes.length; i++ )
		{
			if ( currModes[i].equals("Default") )
				continue;
			String path = PluginUtilities.getPersistentProperty(project, currModes[i], "-od="); //$NON-NLS-1$
			IContainer outDir;
			if ( path == null || path.equals("___obvivex.option.false") || path.length() == 0 || path.equals("/") ) //$NON-NLS-1$
				outDir = project;
			else
				outDir = project.getFolder(path);
			// An out dir that is already mapped, or that does not exist, is skipped, and the
			// clean goes on with the next mode. The map is keyed by outDir.toString().
			if ( map.containsKey(outDir.toString()) || !outDir.exists() )
				continue;
			map.put(outDir.toString(), null);
			// The visitor descends into containers and collects only .class and .java files.
			outDir.accept(
				new IResourceVisitor()
				{
					public boolean visit(IResource res) throws CoreException
					{
						switch ( res.getType() )
						{
							case IResource.FILE:
								String ext = ((IFile) res).getFileExtension();
								if ( ext != null && (ext.equals("class") || ext.equals("java") ) )  //$NON-NLS-1$ //$NON-NLS-2$
									fileToDelete.add(res);
								return false;
								
							case IResource.FOLDER:
							case IResource.PROJECT:
							case IResource.ROOT:
								return true;
							default: 
								return false;
						}						
					}
				}
			);
			int n = fileToDelete.size();
			IResource[] ms = null;
			// After each delete, parent folders left empty are deleted upward until the output dir
			// itself or a non-empty folder; a folder that no longer exists is passed over.
			for ( int j = 0; j < n; )
			{				
				IResource r = (IResource) fileToDelete.elementAt(j);
				r.delete(true, null);
				IContainer c = r.getParent();
				while ( true )
				{
					if ( !c.getProject().exists(c.getProjectRelativePath()) )
						c = c.getParent();
					else if ( !c.equals(outDir) && 
							( (ms = c.members()) == null || ms.length == 0 ) )
					{
						c.delete(true, null);
						c = c.getParent();
					}
					else
						break;
				}
				j++;
			}
		}
		
		// Refreshed before exists() so a folder created on disk outside the workspace is also
		// removed.
		IFolder translFld = PluginUtilities.getTranslatedFolder(project);
		translFld.refreshLocal(IResource.DEPTH_INFINITE, null);
		if ( translFld.exists() )
			translFld.delete(true, false, null);
	}
	
	public void setInitializationData(IConfigurationElement config, 
			String propertyName, Object data) throws CoreException
	{
		super.setInitializationData(config, propertyName, data);	
	}
}
