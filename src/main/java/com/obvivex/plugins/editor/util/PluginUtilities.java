/*
 * Static helpers for the editor plugin that link Eclipse workspace resources, per-project and
 * per-file option storage, and the Cobol compiler front end. Compiler calls in pccRun and
 * pccAnalyze check the license, copy the option list, register CompilerSettings in the default
 * Lookup and can pass a ProjectFileFinder built from the source path. Option reads and writes go
 * through getSettingList, which maps a file to its own entry inside the project's ObvivexNatureExt
 * settings and maps a project to those settings. Class path URLs and the raw and absolute source
 * paths are cached per project in projectDataTable and are rebuilt only after resetClassLoader or
 * resetSourcePath. Property and mode listeners sit in two static tables that
 * setPersistentProperty, addSettingMode and removeSettingMode notify, while file and folder
 * changes run through the workbench operation history.
 */
package com.obvivex.plugins.editor.util;

import com.iscobol.compiler.ErrorInCompilationException;
import com.iscobol.compiler.FileFinder;
import com.iscobol.compiler.OptionList;
import com.iscobol.compiler.Pcc;
import com.iscobol.compiler.remote.RemoteError;
import com.iscobol.rts.Config;
import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.ObvivexNatureExt;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.license.LicenseController;
import com.obvivex.plugins.editor.license.MissingLicenseException;
import com.obvivex.plugins.editor.views.ObvivexNavigator;
import com.veryant.commons.editor.util.CopyFileName;
import com.veryant.commons.editor.util.SwtWorker;
import com.veryant.commons.editor.util.operations.CreateFileOperation;
import com.veryant.commons.editor.util.operations.CreateFolderOperation;
import com.veryant.commons.editor.util.operations.CreateLinkFileOperation;
import com.veryant.commons.editor.util.operations.DeleteFileOperation;
import com.veryant.commons.editor.util.operations.DeleteFolderOperation;
import com.veryant.commons.editor.util.operations.ModifyFileOperation;
import com.veryant.obvivex.compiler.CompilerSettings;
import com.veryant.obvivex.compiler.CompilerSettingsException;
import com.veryant.obvivex.compiler.lookup.ConcreteItem;
import com.veryant.obvivex.compiler.lookup.Lookup;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;

/**
 * This class contains all cross class utilities.
 * 
 */
public class PluginUtilities
{
	private static final String oneAlpha =
		"(.)*((\\p{Alpha})|[-])(.)*";

	/**
	 * One host name label: a single alphanumeric character, or alphanumerics with hyphens allowed
	 * only between the first and last character, so a-b passes while -ab and ab- fail.
	 */
	private static final String domainIdentifier =
		"((\\p{Alnum})([-]|(\\p{Alnum}))*(\\p{Alnum}))|(\\p{Alnum})";

	/**
	 * A whole host name: one or more labels joined by single dots, with no leading, trailing or
	 * doubled dot.
	 */
	private static final String domainNameRule =
		"(" + domainIdentifier + ")((\\.)(" + domainIdentifier + "))*";

	/**
		* The delimiters used to determine the end of a Cobol variable name.
		*/
	public static final String TAIL_DELIM_STRING = " =():\".,";

	/**
	 * The delimiters used to determine the beginning of a Cobol variable name. 
		* The delimiter list differs from the previous list simply because the "."
		* character is <i>also</i> a valid character in the HEAD token. 
	 */
	public static final String HEAD_DELIM_STRING = " =(:\",";

	/**
	 * This constant is used to define the default Eclipse text editor id
	 */
	public static final String DEFAULT_TEXT_EDITOR_ID =
		"org.eclipse.ui.DefaultTextEditor";

	/**
	 * Format codes returned by getFormat; each nonzero code is one more than the index of its
	 * option in SOURCE_FORMAT_OPTIONS, so ANSI_FORMAT 1 maps to -sa and MIXED_FORMAT 4 to -smat,
	 * and getFormatOption(int) depends on that order.
	 */
	public static final int UNKNOWN_FORMAT = 0;
	public static final int ANSI_FORMAT = 1;
	public static final int TERMINAL_FORMAT = 2;
	public static final int FREE_FORMAT = 3;
	public static final int MIXED_FORMAT = 4;

	/**
	 * Base nature that checkNature, isInSourceFolder and isCopyFile require before a project is
	 * treated as one of this plugin's projects.
	 */
	public static final String OBVIVEX_NATURE_ID =
		"com.obvivex.plugins.editor.ObvivexEditor.ObvivexNature";

	/**
	 * Nature whose object carries the project settings; checkNature returns it once the base
	 * nature is present.
	 */
	public static final String OBVIVEX_NATURE_EXT_ID =
		"com.obvivex.plugins.editor.ObvivexEditor.ObvivexNatureExt";

	/**
	 * Order fixes the format codes, and because getFormat and getFormatOption stop at the first
	 * option holding the true marker, it also decides which format wins when several are set.
	 */
	public static final String[] SOURCE_FORMAT_OPTIONS =
		new String[] { "-sa", "-st", "-sf", "-smat" };

	/**
	 * One PropertyChangeSupport per resource, created by addPropertyChangeListener with the
	 * resource as event source and dropped when its last listener goes; setPersistentProperty
	 * fires through it.
	 */
	private static Hashtable<IResource,PropertyChangeSupport> resourceListeners =
		new Hashtable<IResource,PropertyChangeSupport>();

	/**
	 * Listeners told of every mode added or removed by addSettingMode and removeSettingMode,
	 * whichever resource the change was made on.
	 */
	private static Vector<SettingModeListener> settingModeListeners =
		new Vector<SettingModeListener>();

	/**
	 * Per-project cache of derived values; a null field means not yet computed or reset, and the
	 * next getter rebuilds it.
	 */
	private static class ProjectData
	{
		/**
		 * Class path URLs built by getClassLoader: the existing entries of obvivex.classpath
		 * followed by the output folder, if there is one.
		 */
		public URL[] urls;
		/**
		 * Raw -sp= value keyed by mode name; an unset option is stored as an empty string so that
		 * mode is not read again.
		 */
		public HashMap sourcePath; // <String, String> table
		/**
		 * The same source path per mode with each entry turned into an absolute file system path
		 * by buildAbsolutePathList.
		 */
		public HashMap absoluteSourcePath; // <String, String> table
	}

	/**
	 * Maps each IProject to its ProjectData; getProjectData makes entries on first use, and the
	 * reset methods clear fields but keep the entry.
	 */
	private static Hashtable projectDataTable = new Hashtable();

	/**
	 * A name ending in .err is rejected when -eo= or -ef is set, and one ending in .list when -lo=
	 * or -lf is set; the message names -ef or -lf, and any other name passes.
	 */
	private static void checkFilename(String filename, OptionList ol)
		throws InternalErrorException
	{
		if (filename.endsWith(".err"))
		{
			if (ol.getOption("-eo=") != null || ol.getOption("-ef") != null)
			{
				throw new InternalErrorException(
					filename
						+ ": "
						+ VresourceBundle.getString("incomp_opt_msg")
						+ " "
						+ "-ef");
			}
		}
		else
		{
			if (filename.endsWith(".list"))
			{
				if (ol.getOption("-lo=") != null || ol.getOption("-lf") != null)
				{
					throw new InternalErrorException(
						filename
							+ ": "
							+ VresourceBundle.getString("incomp_opt_msg")
							+ " "
							+ "-lf");
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the four format options, so -SA or -sa= give false.
	 */
	public static boolean isSourceFormat(String opt)
	{
		for (int i = 0; i < SOURCE_FORMAT_OPTIONS.length; i++)
		{
			if (opt.equals(SOURCE_FORMAT_OPTIONS[i]))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a new OptionList from key plus value strings, joining a key such as -od= with its
	 * value, so the compiler works on its own list rather than the caller's.
	 */
	private static OptionList getCopy(OptionList ol)
	{
		ArrayList<String> opts = new ArrayList<String>();
		Enumeration en = ol.getAllKeys();
		while (en.hasMoreElements())
		{
			String k = en.nextElement().toString();
			opts.add(k + ol.getOption(k));
		}
		return new OptionList(opts.toArray(new String[opts.size()]));
	}

	/**
	 * Compiles filename and returns the resulting Pcc, including when compilation fails, in which
	 * case the Pcc carried by ErrorInCompilationException is returned. Steps run in this order:
	 * license and readability checks, trailing separator on outDir, file name check, counter
	 * reset, option copy registered in the default Lookup as CompilerSettings, then Config
	 * properties from propertyFile that stay set only around Pcc.run.
	 */
	public static Pcc pccRun(
		String filename,
		String outDir,
		String propertyFile,
		OptionList ol,
		String spOpt,
		String javac,
		Reader reader,
		boolean wu,
		boolean generateCode,
		IResource resource)
		throws InternalErrorException
	{
		try
		{
			// A missing license ends the call with InternalErrorException carrying the license
			// message, before the source file is even looked at.
			LicenseController.licinfo2();
		}
		catch (MissingLicenseException e)
		{
			throw new InternalErrorException(e.getMessage());
		}
		File f = new File(filename);
		if (!f.exists() || !f.canRead())
		{
			throw new InternalErrorException(
				VresourceBundle.getString("cannot_read_msg"));
		}
		// Ensures a trailing separator, e.g. out becomes out/ on Unix; null or empty is passed on
		// unchanged.
		if (outDir != null
			&& outDir.length() > 0
			&& !outDir.endsWith(File.separator))
		{
			outDir += File.separator;
		}
		checkFilename(filename, ol);
		FileFinder fileFinder = null;
		// Without a resource Pcc.run receives a null FileFinder; with one, a ProjectFileFinder is
		// built from the resource, spOpt and the -ce= option value.
		if (resource != null)
		{
			fileFinder =
				new ProjectFileFinder(resource, spOpt, ol.getOption("-ce="));
		}

		Pcc.resetAllCounters();

		// From here on ol is the copy made by getCopy, so CompilerSettings and Pcc.run see that
		// copy while the caller's list stays as passed.
		ol = getCopy(ol);
		Lookup lookup = Lookup.getDefault();
		CompilerSettings cd = null;
		try
		{
			// Bad option combinations surface as CompilerSettingsException and are rethrown as
			// InternalErrorException before compilation starts.
			cd = new CompilerSettings(ol);
			lookup.addItem(ConcreteItem.create(CompilerSettings.class, cd));
		}
		catch (CompilerSettingsException cse)
		{
			throw new InternalErrorException(cse.getMessage());
		}
		Enumeration propertyNames = null;
		// Properties go into the global Config; the returned names are kept so the same keys can
		// be unset after the run.
		if (propertyFile != null)
		{
			propertyNames = setProperties(propertyFile);
		}

		Pcc result = null;

		try
		{
			result =
				Pcc.run(
					filename,
					outDir,
					ol,
					javac,
					new ErrorsExt(wu),
					reader,
					generateCode,
					fileFinder);
		}
		catch (ErrorInCompilationException e)
		{
			// A compilation with errors still yields a Pcc, taken from the exception instead of
			// leaving the result null.
			result = e.pcc;
		}

		// Unsets every key that setProperties set, after either the normal or the error path
		// above.
		if (propertyNames != null)
		{
			unsetProperties(propertyNames);
		}

		return result;
	}

	/**
	 * Analysis counterpart of pccRun: the same license check, file name check, counter reset,
	 * option copy and CompilerSettings registration, but no readability check, no output directory
	 * or property file, and a caller-supplied FileFinder takes precedence over building a
	 * ProjectFileFinder.
	 */
	public static Pcc pccAnalyze(
		String filename,
		OptionList ol,
		String spOpt,
		Class errorClass,
		Reader reader,
		IResource resource,
		FileFinder fileFinder)
	{
		try
		{
			LicenseController.licinfo2();
		}
		catch (MissingLicenseException e)
		{
			throw new InternalErrorException(e.getMessage());
		}

		checkFilename(filename, ol);
		if (resource != null && fileFinder == null)
		{
			fileFinder =
				new ProjectFileFinder(resource, spOpt, ol.getOption("-ce="));
		}

		Pcc.resetAllCounters();

		ol = getCopy(ol);
		Lookup lookup = Lookup.getDefault();
		CompilerSettings cd = null;
		try
		{
			cd = new CompilerSettings(ol);
			lookup.addItem(ConcreteItem.create(CompilerSettings.class, cd));
		}
		catch (CompilerSettingsException cse)
		{
			throw new InternalErrorException(cse.getMessage());
		}

		return Pcc.analyze(filename, ol, errorClass, reader, fileFinder);
	}

	/**
	 * Each element must be a String array of name, numeric line and a third value; e.g. {"a.cpy",
	 * "12", "x"} becomes new CopyFileName("a.cpy", 12, "x"). Any bad element, such as a
	 * non-numeric second value, makes the whole call return an empty array instead of a partial
	 * one.
	 */
	public static CopyFileName[] getCopyFileNames(Vector copyFileNames)
	{
		try
		{
			CopyFileName[] result = new CopyFileName[copyFileNames.size()];
			int sz = copyFileNames.size();
			for (int i = 0; i < sz; i++)
			{
				String[] ss = (String[]) copyFileNames.elementAt(i);
				result[i] =
					new CopyFileName(
						ss[0],
						Integer.parseInt(ss[1]),
						ss[2]);
			}
			return result;
		}
		catch (Exception ex)
		{
		}
		return (new CopyFileName[0]);
	}

	/**
	 * ErrorObj passes through, a plain String becomes an ErrorObj holding only the message with
	 * zero numbers, and a RemoteError is copied field by field; any other type yields null.
	 */
	public static ErrorObj convertToErrorObj(Object error)
	{
		if (error instanceof ErrorObj)
		{
			return (ErrorObj) error;
		}
		if (error instanceof String)
		{
			return new ErrorObj(
				0,
				0,
				0,
				0,
				null,
				(String) error,
				null);
		}
		if (error instanceof RemoteError)
		{
			RemoteError re = (RemoteError) error;
			return new ErrorObj(
				re.getErrorNumber(),
				re.getErrorType(),
				re.getLineNumber(),
				re.getOffset(),
				re.getFilename(),
				re.getMessage(),
				re.getOther());
		}
		return null;
	}

	/**
	 * Only clears the cached URLs; the next getClassLoader call rebuilds them from the current
	 * options.
	 */
	public static void resetClassLoader(IProject project)
	{
		getProjectData(project).urls = null;
	}

	/**
	 * Clears both source path caches together so the raw and absolute values cannot disagree;
	 * getSourcePath refills them per mode.
	 */
	public static void resetSourcePath(IProject project)
	{
		getProjectData(project).sourcePath = null;
		getProjectData(project).absoluteSourcePath = null;
	}

	/**
	 * Resolves the bundle root to a file URL and returns its path. On win32 that path looks like
	 * /C:/dir/, so the leading slash is dropped to give C:/dir/.
	 */
	public static String getPluginInstallLocation(String pluginId)
		throws IOException, URISyntaxException
	{
		URL url =
			FileLocator.toFileURL(Platform.getBundle(pluginId).getEntry("/"));

		String result = url.getPath();
		if (Platform.getOS().equals("win32"))
		{
			result = result.substring(1);
		}

		return result;
	}

	/**
	 * Loads className through a new URLClassLoader over location, parented to this plugin's
	 * loader, and returns true only when the class has a public main(String[]); a missing class,
	 * missing main or bad location all end in the catch and give false.
	 */
	public static boolean loadAndCheckClass(String className, String location)
	{
		try
		{
			URL[] urls = { new File(location).toURI().toURL() };
			URLClassLoader urlcl =
				new URLClassLoader(
					urls,
					PluginUtilities.class.getClassLoader());
			Class cls = urlcl.loadClass(className);
			if (cls.getMethod("main", new Class[] { String[].class }) != null)
			{
				return true;
			}
			return false;
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	/**
	 * Builds a class path from the comma-separated library names in the obvivex.libraries bundle
	 * string, each resolved under the install location of the libraries plugin and kept only if it
	 * exists on disk, joined with File.pathSeparator. Any failure is logged and gives an empty
	 * string.
	 */
	public static String getObvivexLibraryPath()
	{
		try
		{
			StringBuffer result = new StringBuffer();
			String piloc =
				getPluginInstallLocation("com.obvivex.plugins.libraries");

			StringTokenizer stn =
				new StringTokenizer(
					VresourceBundle.getString("obvivex.libraries"),
					",");
			// The first name is handled apart from the loop so that, when it exists, no separator
			// precedes it.
			if (stn.hasMoreTokens())
			{
				String path = piloc + "/" + stn.nextToken();
				if ((new File(path)).exists())
				{
					result.append(path);
				}
			}
			while (stn.hasMoreTokens())
			{
				String path = piloc + "/" + stn.nextToken();
				if ((new File(path)).exists())
				{
					result.append(File.pathSeparator).append(path);
				}
			}
			return result.toString();
		}
		catch (Exception ex)
		{
			log(ex);
		}
		return ("");
	}

	/**
	 * Native library directory inside the libraries plugin; an empty string is returned when the
	 * plugin location cannot be resolved.
	 */
	public static String getObvivexNativePath()
	{
		try
		{
			return getPluginInstallLocation("com.obvivex.plugins.libraries")
				+ "/native";
		}
		catch (Exception ex)
		{
			log(ex);
		}
		return ("");
	}

	/**
	 * The first listener for a resource creates its PropertyChangeSupport, whose events then name
	 * the resource as source.
	 */
	public static void addPropertyChangeListener(
		IResource resource,
		PropertyChangeListener listener)
	{
		PropertyChangeSupport list = resourceListeners.get(resource);
		if (list == null)
		{
			resourceListeners.put(resource, list = new PropertyChangeSupport(resource));
		}
		list.addPropertyChangeListener(listener);
	}

	/**
	 * Drops every listener of the resource and forgets its entry; a resource without listeners is
	 * ignored.
	 */
	public static void removePropertyChangeListener(IResource resource)
	{
		PropertyChangeSupport list = resourceListeners.get(resource);
		if (list != null)
		{
			PropertyChangeListener ll[] = list.getPropertyChangeListeners();
			for (int i = 0; i < ll.length; i++)
			{
				list.removePropertyChangeListener(ll[i]);
			}
			resourceListeners.remove(resource);
		}
	}

	/**
	 * Removes one listener; the table entry is dropped once none are left, so resourceListeners
	 * only holds resources that have listeners.
	 */
	public static void removePropertyChangeListener(
		IResource resource,
		PropertyChangeListener listener)
	{
		PropertyChangeSupport list = resourceListeners.get(resource);
		if (list != null)
		{
			list.removePropertyChangeListener(listener);
			if (list.getPropertyChangeListeners().length == 0)
			{
				resourceListeners.remove(resource);
			}
		}
	}

	/**
	 * A null project, a missing base nature or a CoreException all become InternalErrorException,
	 * and every caller in this class treats that as having no settings.
	 */
	private static ObvivexNatureExt checkNature(IProject project)
		throws InternalErrorException
	{
		try
		{
			if (project == null
				|| project.getNature(OBVIVEX_NATURE_ID) == null)
			{
				throw new InternalErrorException();
			}
			return (ObvivexNatureExt) project.getNature(OBVIVEX_NATURE_EXT_ID);
		}
		catch (CoreException ex)
		{
			log(ex);
			throw new InternalErrorException(ex);
		}
	}

	/**
	 * Deletes the file's settings list, found by the file's portable full path; projects without
	 * the nature are ignored.
	 */
	public static void removePersistentProperties(IFile file)
	{
		ObvivexNatureExt inx = null;
		try
		{
			inx = checkNature(file.getProject());
		}
		catch (InternalErrorException ex)
		{
			return;
		}

		String path = file.getFullPath().toPortableString();

		inx.getProjectSettings().removeFileSettingList(path);
	}

	/**
	 * Copies per-mode properties from one file to another file in the same project; other resource
	 * types, different projects, a project without the nature, or a source without a settings list
	 * return with nothing changed.
	 */
	public static void copyPersistentProperties(IResource from, IResource to)
	{
		if (from.getProject() != to.getProject()
			|| from.getType() != IResource.FILE
			|| to.getType() != IResource.FILE)
		{
			return;
		}

		ObvivexNatureExt inx = null;
		try
		{
			inx = checkNature(from.getProject());
		}
		catch (InternalErrorException ex)
		{
			return;
		}

		String path = from.getFullPath().toPortableString();

		SettingList fromSl = inx.getProjectSettings().getFileSettingList(path);

		if (fromSl == null)
		{
			return;
		}

		path = to.getFullPath().toPortableString();

		SettingList toSl = inx.getProjectSettings().getFileSettingList(path);

		// The target gets its own list if missing, keyed by its portable path, so later
		// getSettingList calls find it.
		if (toSl == null)
		{
			toSl = new SettingList(path);

			inx.getProjectSettings().putFileSettingList(toSl);
		}

		// Every source mode is carried over and created in the target if absent; target modes the
		// source lacks keep their values.
		Hashtable fromModes = fromSl.getModes();
		for (Iterator it = fromModes.keySet().iterator(); it.hasNext();)
		{		
			String m = (String)it.next();

			SettingMode fromMode = (SettingMode) fromModes.get(m);

			SettingMode toMode = toSl.getMode(m);

			if (toMode == null)
			{
				toMode = new SettingMode(m);

				toSl.addMode(toMode);
			}

			toMode.setProperties(fromMode.getProperties());
		}
	}

	/**
	 * Stores one value for a resource in the given mode, Default when null. Files get a list
	 * created on demand, projects use their own settings, folders and projects without the nature
	 * are ignored, and a mode missing from the list is not created here, so the call does nothing
	 * for it.
	 */
	public static void setPersistentProperty(
		IResource resource,
		String mode,
		String propName,
		String propValue)
	{
		SettingList sl = getSettingList(resource, true);
		if (sl != null)
		{
			if (mode == null)
			{
				mode = "Default";
			}
			if (sl.hasMode(mode))
			{
				String oldValue = sl.getProperty(mode, propName);

				// On a file, null is stored as the false marker rather than removed, so the file
				// keeps an explicit off value; on the project, null and the false marker both
				// remove the key.
				if (resource.getType() != IResource.PROJECT)
				{
					if (propValue == null)
					{
						sl.putProperty(mode, propName, "___obvivex.option.false");
					}
					else
					{
						sl.putProperty(mode, propName, propValue);
					}
				}
				else
				{
					if (propValue != null && !propValue.equals("___obvivex.option.false"))
					{
						sl.putProperty(mode, propName, propValue);
					}
					else
					{
						sl.removeProperty(mode, propName);
					}
				}
				// Listeners receive the raw propValue, not the marker, and PropertyChangeSupport
				// sends nothing when old and new values are equal and non-null.
				PropertyChangeSupport list = resourceListeners.get(resource);
				if (list != null)
				{
					list.firePropertyChange(propName, oldValue, propValue);
				}
			}
		}
	}

	/**
	 * Returns what is stored for the mode, Default when null, marker strings included; null when
	 * the resource has no list, the mode is absent or the key is unset. No fallback from a file to
	 * its project happens here.
	 */
	public static String getPersistentProperty(
		IResource resource,
		String mode,
		String propName)
	{
		SettingList sl = getSettingList(resource, false);
		if (sl != null)
		{
			if (mode == null)
			{
				mode = "Default";
			}
			if (sl.hasMode(mode))
			{
				return sl.getProperty(mode, propName);
			}
		}
		return null;
	}

	/**
	 * Removes a key without notifying listeners and without creating a list or mode.
	 */
	public static void removePersistentProperty(
		IResource resource,
		String mode,
		String propName)
	{
		SettingList sl = getSettingList(resource, false);
		if (sl != null)
		{
			if (mode == null)
			{
				mode = "Default";
			}
			if (sl.hasMode(mode))
			{
				sl.removeProperty(mode, propName);
			}
		}
	}

	/**
	 * Stores a prepared list in the project's settings, or does nothing if the project lacks the
	 * nature.
	 */
	public static void putSettingList(SettingList sl, IProject project)
	{
		ObvivexNatureExt inx = null;
		try
		{
			inx = checkNature(project);
		}
		catch (InternalErrorException ex)
		{
			return;
		}

		inx.getProjectSettings().putFileSettingList(sl);
	}

	/**
	 * Central lookup for every option accessor: a file maps to its own list keyed by portable full
	 * path, a project maps to the project settings, and folders, other types and projects without
	 * the nature give null.
	 */
	public static SettingList getSettingList(
		IResource resource,
		boolean createNew)
	{
		ObvivexNatureExt inx = null;
		try
		{
			inx = checkNature(resource.getProject());
		}
		catch (InternalErrorException ex)
		{
			return null;
		}

		SettingList sl = null;

		if (resource.getType() == IResource.FILE)
		{
			String path = resource.getFullPath().toPortableString();

			sl = inx.getProjectSettings().getFileSettingList(path);

			// A new file list starts with an empty mode for each project mode that isFixedMode
			// does not report, so per-file values can then be set in those modes through
			// setPersistentProperty.
			if (sl == null && createNew)
			{
				sl = new SettingList(path);

				inx.getProjectSettings().putFileSettingList(sl);

				Hashtable projectModes =
					inx.getProjectSettings().getModes();

				for (Iterator it = projectModes.values().iterator(); it.hasNext();)
				{
					SettingMode sm = (SettingMode) it.next();

					if (!SettingMode.isFixedMode(sm.getName()))
					{
						SettingMode newMode = new SettingMode(sm.getName());

						sl.addMode(newMode);
					}
				}

				return sl;
			}
		}
		else
		{
			if (resource.getType() == IResource.PROJECT)
			{
				sl = inx.getProjectSettings();
			}
		}

		return sl;
	}

	/**
	 * A project returns its own current mode; a file returns its own current mode if set,
	 * otherwise the project's. No list, or a CoreException while reading the nature, gives null.
	 */
	public static String getCurrentSettingMode(IResource resource)
	{
		SettingList sl = getSettingList(resource, false);
		if (sl != null)
		{
			if (resource.getType() == IResource.PROJECT)
			{
				return sl.getCurrentMode();
			}

			String mode = sl.getCurrentMode();
			if (mode == null)
			{
				try
				{
					ProjectSettingList psl =
						((ObvivexNatureExt) resource.getProject().getNature(
							"com.obvivex.plugins.editor.ObvivexEditor.ObvivexNatureExt")).getProjectSettings();

					return psl.getCurrentMode();
				}
				catch (CoreException e)
				{
					return null;
				}
			}

			return mode;
		}
		return null;
	}

	/**
	 * Creates the file's list if needed so a file can carry its own current mode, then passes mode
	 * on as given.
	 */
	public static void setCurrentSettingMode(String mode, IResource resource)
	{
		SettingList sl = getSettingList(resource, true);
		if (sl != null)
		{
			sl.setCurrentMode(mode);
		}
	}

	/**
	 * True only when the project's Default mode holds the true marker for obvivex.checkfileopt,
	 * the resource is a source file, and the file either has its own current mode or some mode
	 * other than Default holds at least one property; values in the file's Default mode are not
	 * counted.
	 */
	public static boolean hasSpecificSettings(IResource resource)
	{
		if (resource instanceof IFile && isSourceFile((IFile) resource))
		{
			String s =
				getPersistentProperty(
					resource.getProject(),
					"Default",
					"obvivex.checkfileopt");

			if (s != null && s.equals("___obvivex.option.true"))
			{
				SettingList sl = getSettingList(resource, false);

				if (sl == null)
				{
					return (false);
				}

				if (sl.getCurrentMode() != null)
				{
					return (true);
				}

				Hashtable modes = sl.getModes();

				for (Iterator it = modes.values().iterator(); it.hasNext();)
				{
					SettingMode mode = (SettingMode) it.next();

					if (mode.getName().equals("Default"))
					{
						continue;
					}

					if (mode.getPropertyCount() > 0)
					{
						return (true);
					}
				}
			}
		}

		return (false);
	}

	/**
	 * Adds a non-fixed mode; when the resource is the project, the mode is also added to every
	 * file list that lacks it so file lists keep the project's user modes. Listeners are notified
	 * even when no list was found.
	 */
	public static void addSettingMode(String mode, IResource resource)
	{
		if (SettingMode.isFixedMode(mode))
		{
			return;
		}

		SettingList sl = getSettingList(resource, true);
		if (sl != null)
		{
			sl.addMode(new SettingMode(mode));
		}
		if (sl instanceof ProjectSettingList)
		{
			ProjectSettingList psl = (ProjectSettingList) sl;
			for (Iterator it = psl.getFileSettings().values().iterator(); it.hasNext();)
			{
				SettingList sl0 = (SettingList) it.next();
				if (!sl0.hasMode(mode))
				{
					sl0.addMode(new SettingMode(mode));
				}
			}
		}
		for (SettingModeListener sml : settingModeListeners)
		{
			sml.settingModeAdded(mode, resource);
		}
	}

	/**
	 * Removing a mode from the project removes it from every file list too, discarding any
	 * per-file values in it; listeners are notified in either case.
	 */
	public static void removeSettingMode(String mode, IResource resource)
	{
		if (SettingMode.isFixedMode(mode))
		{
			return;
		}

		SettingList sl = getSettingList(resource, false);
		if (sl != null)
		{
			sl.removeMode(mode);
		}
		if (sl instanceof ProjectSettingList)
		{
			ProjectSettingList psl = (ProjectSettingList) sl;
			for (Iterator it = psl.getFileSettings().values().iterator(); it.hasNext();)
			{
				SettingList sl0 = (SettingList) it.next();
				sl0.removeMode(mode);
			}
		}

		for (SettingModeListener sml : settingModeListeners)
		{
			sml.settingModeRemoved(mode, resource);
		}
	}

	/**
	 * Overwrites destMode's properties with sourceMode's on one resource; both modes must already
	 * exist, and a fixed destination is never written.
	 */
	public static void copySettingMode(
		String sourceMode,
		String destMode,
		IResource resource)
	{
		if (SettingMode.isFixedMode(destMode))
		{
			return;
		}

		SettingList sl = getSettingList(resource, false);
		if (sl != null)
		{
			SettingMode src = sl.getMode(sourceMode);
			SettingMode dest = sl.getMode(destMode);
			if (src != null && dest != null)
			{
				dest.setProperties(src.getProperties());
			}
		}
	}

	/**
	 * Mode names in sorted order, e.g. Release, Debug, Default become Debug, Default, Release;
	 * null when the resource has no list.
	 */
	public static String[] getSettingModes(IResource resource)
	{
		SettingList sl = getSettingList(resource, false);
		if (sl != null)
		{
			Hashtable modes = sl.getModes();
			String[] result = new String[modes.size()];
			int i = 0;
			for (Iterator it = modes.keySet().iterator(); it.hasNext();)
			{
				result[i++] = (String)it.next();
			}
			Arrays.sort(result);
			return result;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Plain Eclipse persistent property under the obvivex qualifier, apart from the mode-based
	 * settings above; a CoreException is ignored.
	 */
	public static void setResourcePersistentProperty(
		IResource resource,
		String propName,
		String propValue)
	{
		try
		{
			QualifiedName qn = new QualifiedName("obvivex", propName);
			resource.setPersistentProperty(qn, propValue);
		}
		catch (CoreException e)
		{
		}
	}

	/**
	 * Reads the same qualified property; failures are logged and give null.
	 */
	public static String getResourcePersistentProperty(
		IResource resource,
		String propName)
	{
		try
		{
			return resource.getPersistentProperty(
				new QualifiedName("obvivex", propName));
		}
		catch (CoreException ex)
		{
			log(ex);
		}
		return null;
	}

	/**
	 * Saves the option store of the project's nature; projects without the nature are skipped.
	 */
	public static void saveProjectOptions(IProject project)
	{
		ObvivexNatureExt inx = null;
		try
		{
			inx = checkNature(project);
		}
		catch (InternalErrorException e)
		{
			return;
		}

		inx.saveOptions();
	}

	/**
	 * Tries filename relative to the project first, then under each source path entry in order,
	 * returning the first existing file or null; e.g. with sp copy:lib it tries x.cpy, copy/x.cpy
	 * and lib/x.cpy.
	 */
	public static IFile getFile(String filename, IProject prj, String sp)
	{
		IFile result = prj.getFile(filename);
		if (result.exists())
		{
			return result;
		}
		else
		{
			StringTokenizer st = new StringTokenizer(sp, File.pathSeparator);
			while (st.hasMoreTokens())
			{
				String tk = st.nextToken();
				result = prj.getFile(tk + "/" + filename);
				if (result.exists())
				{
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the absolute source path for the mode followed by the folder of the editor's file,
	 * joined by File.pathSeparator; an editor with no project gives an empty string.
	 */
	public static String getAbsoluteSourcePath(ObvivexEditor editor, String mode)
	{
		IProject project = editor.getProject();
		
		if(project == null) {
			return "";
		}
		
		// To initialize the data
		getSourcePath(project, mode);

		ProjectData data = getProjectData(project);

		if (data.absoluteSourcePath != null)
		{
			String result = (String) data.absoluteSourcePath.get(mode);

			if (result == null)
			{
				result = "";
			}

			// Editors without a file input get only the configured path; otherwise the parent
			// folder is appended, with a separator only when the path is not empty.
			if (editor.getFileEditorInput() != null)
			{
				if (result.length() > 0)
				{
					result += File.pathSeparator;
				}
				result +=
					editor.getFileEditorInput().getPath().removeLastSegments(1);
			}

			return result;
		}

		return "";
	}

	/**
	 * File form of the method above: the configured absolute path for the mode, then the file's
	 * parent folder on disk.
	 */
	public static String getAbsoluteSourcePath(IFile file, String mode)
	{
		IProject project = file.getProject();

		if(project == null) {
			
			return "";
		}
		
		// To initialize the data
		getSourcePath(project, mode);

		ProjectData data = getProjectData(project);

		if (data.absoluteSourcePath != null)
		{
			String result = (String) data.absoluteSourcePath.get(mode);

			if (result == null)
			{
				result = "";
			}

			if (result.length() > 0)
			{
				result += File.pathSeparator;
			}

			result += File.pathSeparator + file.getLocation().removeLastSegments(1);

			return result;
		}

		return "";
	}

	/**
	 * Returns a new URLClassLoader over the cached URL list, parented to this plugin's loader. The
	 * list is cached per project, not per mode, so the mode only matters on the first call after
	 * resetClassLoader, and the class path itself always comes from the Default mode.
	 */
	public static ClassLoader getClassLoader(IProject project, String mode)
	{
		if (project == null)
		{
			return (null);
		}

		ProjectData data = getProjectData(project);

		if (data.urls == null)
		{
			// obvivex.classpath entries that do not exist on disk are skipped.
			String cp = getPersistentProperty(project, "Default", "obvivex.classpath");

			URL outputUrl = null;

			// Any failure while finding the output folder just leaves it off the class path.
			try
			{
				IContainer outFld = getOutputFolder(project, mode);

				if (outFld != null)
				{
					outputUrl = outFld.getLocation().toFile().toURI().toURL();
				}
			}

			catch (Exception e)
			{
			}

			if (cp != null)
			{
				StringTokenizer st = new StringTokenizer(cp, File.pathSeparator);

				Vector v = new Vector();

				while (st.hasMoreTokens())
				{
					File f = new File(st.nextToken());

					if (f.exists())
					{
						try
						{
							v.addElement(f.toURI().toURL());
						}
						catch (MalformedURLException e)
						{
						}
					}
				}

				// The output folder goes last, e.g. class path a.jar:b.jar plus output bin gives
				// [a.jar, b.jar, bin], so class path entries are searched before it.
				if (outputUrl != null)
				{
					data.urls = new URL[v.size() + 1];

					data.urls[v.size()] = outputUrl;
				}
				else
				{
					data.urls = new URL[v.size()];
				}

				for (int i = 0; i < v.size(); i++)
				{
					data.urls[i] = (URL) v.elementAt(i);
				}
			}
			else
			{
				// Without a class path the list holds just the output folder, or nothing; an empty
				// array is still cached, so the option is not read again until a reset.
				if (outputUrl != null)
				{
					data.urls = new URL[] { outputUrl };
				}
				else
				{
					data.urls = new URL[0];
				}
				
				
			}
		}

		if (data.urls != null)
		{
			return new URLClassLoader(data.urls, PluginUtilities.class.getClassLoader());
		}

		return null;
	}

	/**
	 * Returns the raw -sp= value for the mode, read once per mode and cached; as a side effect it
	 * also caches the absolute form that getAbsoluteSourcePath reads, which is why those methods
	 * call it first.
	 */
	public static String getSourcePath(IProject project, String mode)
	{
		if (project == null)
		{
			return null;
		}

		ProjectData data = getProjectData(project);

		// containsKey rather than a null check lets a cached empty string count as known.
		if (data.sourcePath != null && data.sourcePath.containsKey(mode))
		{
			return ((String) data.sourcePath.get(mode));
		}
		else
		{
			StringBuffer val = new StringBuffer();

			String s = getPersistentProperty(project, mode, "-sp=");

			if (s == null)
			{
				s = "";
			}

			if (data.sourcePath == null)
			{
				data.sourcePath = new HashMap();
			}

			data.sourcePath.put(mode, s);

			// Each entry of s becomes absolute, e.g. copy in a project at /ws/p gives /ws/p/copy,
			// while absolute entries stay as they are.
			val.append(buildAbsolutePathList(s, project, null));

			if (data.absoluteSourcePath == null)
			{
				data.absoluteSourcePath = new HashMap();
			}

			data.absoluteSourcePath.put(mode, val.toString());

			return s;
		}
	}
	
	/**
	 * Creates the ProjectData on first request, so callers never get null.
	 */
	private static ProjectData getProjectData(IProject project) {
		ProjectData data = (ProjectData) projectDataTable.get(project);

		if (data == null)
		{
			data = new ProjectData();
			projectDataTable.put(project, data);
		}
		
		return (data);
	}
	
	/**
	 * Returns the active editor only if it is an ObvivexEditor; no window, no page or another
	 * editor type give null.
	 */
	public static ObvivexEditor getActiveObvivexEditor()
	{
		IWorkbenchWindow w =
			PlatformUI.getWorkbench().getActiveWorkbenchWindow();

		if (w == null)
		{
			return null;
		}

		IWorkbenchPage p = w.getActivePage();

		if (p == null)
		{
			return null;
		}

		IEditorPart ep = p.getActiveEditor();

		if (!(ep instanceof ObvivexEditor))
		{
			return null;
		}

		return ((ObvivexEditor) ep);
	}

	/**
	 * Upper-cases the name, drops the last dot and what follows, and turns hyphens into
	 * underscores, e.g. my-prog.cbl becomes MY_PROG; a name without a dot keeps all its
	 * characters.
	 */
	public static String getObvivexClassName(String fn)
	{
		if (fn == null)
		{
			return null;
		}

		String className = fn;
		className = fn.toUpperCase();

		int idx = -1;
		if ((idx = className.lastIndexOf('.')) >= 0)
		{
			className = className.substring(0, idx);
		}
		className = className.replace('-', '_');

		return className;
	}

	/**
	 * A project whose description carries a location URI uses that path; otherwise the location is
	 * the workspace root plus the project name.
	 */
	public static File getProjectLocation(IProject p) throws CoreException
	{
		File path = null;

		URI uri = p.getDescription().getLocationURI();

		if (uri != null)
		{
			path = new File(uri.getPath());
		}
		else
		{
			path =
				p.getWorkspace()
					.getRoot()
					.getLocation()
					.append("/" + p.getDescription().getName())
					.toFile();
		}

		return path;
	}

	/**
	 * Returns containers for the relative -sp= entries only, skipping absolute ones; an unset
	 * option gives an empty array.
	 */
	public static IContainer[] getCopyFolders(IProject project, String mode)
		throws CoreException
	{
		String spOpt = getPersistentProperty(project, mode, "-sp=");

		if (spOpt == null)
		{
			return new IContainer[0];
		}

		StringTokenizer st = new StringTokenizer(spOpt, File.pathSeparator);

		Vector result = new Vector();

		while (st.hasMoreTokens())
		{
			String tk = st.nextToken();

			File f = new File(tk);

			if (!f.isAbsolute())
			{
				result.addElement(getFolder(project, tk));
			}
		}

		IContainer[] array = new IContainer[result.size()];
		result.toArray(array);

		return array;
	}

	/**
	 * Output folder from -od=; unset or the false marker gives null, and an empty or / value gives
	 * the project itself through getFolder.
	 */
	public static IContainer getOutputFolder(IProject project, String mode)
		throws CoreException
	{
		String odOpt = getPersistentProperty(project, mode, "-od=");

		if (odOpt != null && !odOpt.equals("___obvivex.option.false"))
		{
			return getFolder(project, odOpt);
		}

		return null;
	}

	/**
	 * Absolute input is returned as is; null, empty or / give the project root; otherwise the
	 * folder's location is used, falling back to root plus / plus the path. A CoreException while
	 * resolving the root returns relPath unchanged, which may be null.
	 */
	public static String getAbsolutePath(IProject project, String relPath)
	{
		if (relPath != null && new File(relPath).isAbsolute())
		{
			return relPath;
		}

		if (relPath == null
			|| relPath.length() == 0
			|| relPath.equals("/"))
		{
			try
			{
				return getProjectRootDir(project);
			}
			catch (CoreException e)
			{
				return relPath;
			}
		}

		IFolder fld = project.getFolder(new Path(relPath));

		IPath location = fld.getLocation();

		if (location != null)
		{
			return (location.toOSString());
		}
		else
		{
			try
			{
				return getProjectRootDir(project) + "/" + relPath;
			}
			catch (CoreException e)
			{
				return relPath;
			}
		}
	}

	/**
	 * Folder named by the Default mode's resourcesdir option, or null when unset or when it names
	 * the project root.
	 */
	public static IFolder getResourcesFolder(IProject project)
		throws CoreException
	{
		String scr =
			getPersistentProperty(
				project,
				"Default",
				"resourcesdir");

		if (scr == null)
		{
			return null;
		}

		IContainer result = getFolder(project, scr);

		if (result != null && result.getType() == IResource.FOLDER)
		{
			return (IFolder) result;
		}

		return null;
	}

	/**
	 * Reads sourcedir from the Default mode; the two-argument form supplies the default when it is
	 * unset.
	 */
	public static IContainer getSourceFolder(IProject project)
		throws CoreException
	{
		return getSourceFolder(
			project,
			getPersistentProperty(
				project,
				"Default",
				"sourcedir"));
	}

	/**
	 * The translated folder is created through createFolder on first request.
	 */
	public static IFolder getTranslatedFolder(IProject project)
		throws CoreException
	{
		Path p = new Path("translated");

		IFolder fld = project.getFolder(p);

		if (!project.exists(p))
		{
			createFolder(fld);
		}

		return fld;
	}

	/**
	 * An unset source directory defaults to the source folder under the project.
	 */
	public static IContainer getSourceFolder(IProject project, String srcDir)
		throws CoreException
	{
		if (srcDir == null)
		{
			srcDir = "source";
		}

		return getFolder(project, srcDir);
	}

	/**
	 * Empty and / both mean the project itself; any other value is a folder path relative to the
	 * project, returned as a handle whether or not it exists.
	 */
	public static IContainer getFolder(IProject project, String dir)
		throws CoreException
	{
		IContainer sf = null;

		if (dir.length() == 0 || dir.equals("/"))
		{
			sf = project;
		}
		else
		{
			sf = project.getFolder(dir);
		}

		return sf;
	}

	public static String getProjectRootDir(IProject p) throws CoreException
	{
		return getProjectLocation(p).getAbsolutePath();
	}

	/**
	 * Converts each path-separator entry with getAbsolutePath and joins them with separators only
	 * between entries; StringTokenizer skips empty entries.
	 */
	public static StringBuffer buildAbsolutePathList(
		String path,
		IProject project,
		String projDir)
	{
		StringBuffer result = new StringBuffer();

		StringTokenizer st = new StringTokenizer(path, File.pathSeparator);

		int i = 0;

		while (st.hasMoreTokens())
		{
			String tk = st.nextToken();

			if (i > 0)
			{
				result.append(File.pathSeparator);
			}

			result.append(getAbsolutePath(project, tk));

			++i;
		}

		return result;
	}

	/**
	 * Normalises both to forward slashes and strips dir as a plain string prefix, e.g.
	 * C:\ws\p\src\a.cbl with dir C:/ws/p/ gives src/a.cbl; if dir is not a prefix the normalised
	 * path is returned.
	 */
	public static String makeRelative(String absolutePath, String dir)
	{
		dir = dir.replace('\\', '/');

		absolutePath = absolutePath.replace('\\', '/');

		if (absolutePath.startsWith(dir))
		{
			return (absolutePath.substring(dir.length()));
		}

		return (absolutePath);
	}

	/**
	 * Walks up from the file to the project directory, prefixing each folder name, e.g.
	 * /ws/p/src/a.cbl in a project at /ws/p gives src/a.cbl with File.separator; if the project
	 * directory is never reached the input comes back unchanged.
	 */
	public static String makeRelative(String absolutePath, IProject project)
	{
		File projectDir = project.getLocation().toFile();

		File file = new File(absolutePath);

		StringBuffer relativePath = new StringBuffer(file.getName());

		File parent = file.getParentFile();

		while (parent != null && !parent.equals(projectDir))
		{
			relativePath.insert(
				0,
				parent.getName() + File.separator);

			parent = parent.getParentFile();
		}

		if (parent == null)
		{
			return (absolutePath);
		}

		return (relativePath.toString());
	}

	/**
	 * isAnsiFormat, isTerminalFormat and isFreeFormat compare with the code from getFormat, so
	 * they include its fallback to the project.
	 */
	public static boolean isAnsiFormat(IResource resource, String mode)
	{
		if (getFormat(resource, mode) == ANSI_FORMAT)
		{
			return (true);
		}

		return (false);
	}

	public static boolean isTerminalFormat(IResource resource, String mode)
	{
		if (getFormat(resource, mode) == TERMINAL_FORMAT)
		{
			return (true);
		}

		return (false);
	}

	public static boolean isFreeFormat(IResource resource, String mode)
	{
		if (getFormat(resource, mode) == FREE_FORMAT)
		{
			return (true);
		}

		return (false);
	}

	/**
	 * Returns the code of the first format option holding the true marker for the resource and
	 * mode; a file or folder with none falls back to its project, and a project with none gives
	 * UNKNOWN_FORMAT. E.g. a file with no format in a project with -sf set gives FREE_FORMAT, 3.
	 */
	public static int getFormat(IResource resource, String mode)
	{
		int result = UNKNOWN_FORMAT;

		for (int i = 0; i < SOURCE_FORMAT_OPTIONS.length; i++)
		{
			if (isFormat(resource, mode, SOURCE_FORMAT_OPTIONS[i]))
			{
				result = i + 1;
				break;
			}
		}

		if (result == UNKNOWN_FORMAT
			&& !(resource instanceof IProject)
			&& resource.getProject() != null)
		{
			result = getFormat(resource.getProject(), mode);
		}

		return (result);
	}

	/**
	 * Inverse of the code mapping: 1 to 4 give the option at index format minus 1; anything else,
	 * UNKNOWN_FORMAT included, gives null.
	 */
	public static String getFormatOption(int format)
	{
		if (format > 0 && format <= SOURCE_FORMAT_OPTIONS.length)
		{
			return (SOURCE_FORMAT_OPTIONS[format - 1]);
		}

		return (null);
	}

	/**
	 * Same search and project fallback as getFormat, returning the option string instead of its
	 * code.
	 */
	public static String getFormatOption(IResource resource, String mode)
	{
		String result = null;

		for (int i = 0; i < SOURCE_FORMAT_OPTIONS.length; i++)
		{
			if (isFormat(resource, mode, SOURCE_FORMAT_OPTIONS[i]))
			{
				result = SOURCE_FORMAT_OPTIONS[i];
				break;
			}
		}

		if (result == null 
			&& !(resource instanceof IProject)
			&& resource.getProject() != null)
		{
			result = getFormatOption(resource.getProject(), mode);
		}

		return (result);
	}

	/**
	 * Only the exact true marker counts; the false marker, any other value or a missing key mean
	 * not set.
	 */
	private static boolean isFormat(IResource resource, String mode, String key)
	{
		String v = getPersistentProperty(resource, mode, key);

		if (v != null && v.equals("___obvivex.option.true"))
		{
			return (true);
		}

		return (false);
	}

	/**
	 * Builds a display signature name( param types ) return type and, when pattern is given, a
	 * template where each parameter becomes ${J<simple type>_<index>}. E.g. foo(int, String[])
	 * returning void gives foo( int, java.lang.String[] ) void and the pattern foo ( ${Jint_0}
	 * ${JString_a_1} ). Without parameters the pattern holds just the name; declClass receives the
	 * declaring class name.
	 */
	public static String toString(Method m, StringBuffer declClass, StringBuffer pattern)
	{
		StringBuffer result = new StringBuffer();

		if (pattern != null)
		{
			pattern.append(m.getName());
		}

		result.append(m.getName()).append("( ");

		Class parameterTypes[] = m.getParameterTypes();

		if (parameterTypes.length > 0 && pattern != null)
		{
			pattern.append(" ( ");
		}

		for (int j = 0; j < parameterTypes.length; j++)
		{
			if (pattern != null)
			{
				pattern.append("${");
			}
			
			// Passing pattern makes the type helper write the J-prefixed simple name and array
			// suffixes straight into the template.
			result.append(toString(parameterTypes[j], pattern));
			
			if (pattern != null)
			{
				pattern.append("_").append(j).append("}");
			}
			
			if (j < parameterTypes.length - 1)
			{
				result.append(", ");
				
				if (pattern != null)
				{
					pattern.append(" ");
				}
			}
		}

		result.append(" ) ");
		
		if (parameterTypes.length > 0 && pattern != null)
		{
			pattern.append(" )");
		}

		result.append(toString(m.getReturnType(), null));

		if (declClass != null)
		{
			declClass.append(toString(m.getDeclaringClass(), null));
		}

		return result.toString();
	}

	/**
	 * Constructor form of the method above: the name is always new and no return type is shown,
	 * e.g. new( int ) with the pattern new ( ${Jint_0} ).
	 */
	public static String toString(Constructor c, StringBuffer declClass, StringBuffer pattern)
	{
		StringBuffer result = new StringBuffer();

		if (pattern != null)
		{
			pattern.append("new");
		}

		result.append("new( ");

		Class parameterTypes[] = c.getParameterTypes();

		if (parameterTypes.length > 0 && pattern != null)
		{
			pattern.append(" ( ");
		}

		for (int j = 0; j < parameterTypes.length; j++)
		{
			if (pattern != null)
			{
				pattern.append("${");
			}
			
			result.append(toString(parameterTypes[j], pattern));
			
			if (pattern != null)
			{
				pattern.append("_").append(j).append("}");
			}
			
			if (j < parameterTypes.length - 1)
			{
				result.append(", ");
				
				if (pattern != null)
				{
					pattern.append(" ");
				}
			}
		}

		result.append(" ) ");
		
		if (parameterTypes.length > 0 && pattern != null)
		{
			pattern.append(" )");
		}

		if (declClass != null)
		{
			declClass.append(toString(c.getDeclaringClass(), null));
		}

		return result.toString();
	}

	/**
	 * Field display as name then type, e.g. count int; no template is produced.
	 */
	public static String toString(Field f, StringBuffer declClass)
	{
		StringBuffer result = new StringBuffer();

		result.append(f.getName()).append(" ");

		result.append(toString(f.getType(), null));

		if (declClass != null)
		{
			declClass.append(toString(f.getDeclaringClass(), null));
		}

		return result.toString();
	}

	/**
	 * Returns the Java type name with one [] per array dimension and nested-class $ turned into
	 * dots, e.g. java.util.Map$Entry[][] gives java.util.Map.Entry[][]. With cobolCode it also
	 * appends J plus the simple name and _a per dimension, here JEntry_a_a.
	 */
	public static String toString(Class type, StringBuffer cobolCode)
	{
		StringBuffer result = new StringBuffer();

		int idx = 0;

		int dimensions = 0;

		// Array levels are stripped first so the name comes from the element type, and the
		// dimensions are added back at the end.
		while (type.isArray())
		{
			type = type.getComponentType();
			++dimensions;
		}

		if (type == void.class)
		{
			result.append("void");
		}
		else
		{
			if (type == boolean.class)
			{
				result.append("boolean");
			}
			else
			{
				if (type == byte.class)
				{
					result.append("byte");
				}
				else
				{
					if (type == short.class)
					{
						result.append("short");
					}
					else
					{
						if (type == int.class)
						{
							result.append("int");
						}
						else
						{
							if (type == long.class)
							{
								result.append("long");
							}
							else
							{
								if (type == float.class)
								{
									result.append("float");
								}
								else
								{
									if (type == double.class)
									{
										result.append("double");
									}
									else
									{
										if (type == char.class)
										{
											result.append("char");
										}
										else
										{
											result.append(
												type.getName().replace(
													'$',
													'.'));
										}
									}
								}
							}
						}
					}
				}
			}
		}

		if (cobolCode != null)
		{
			// The simple name is the text after the last dot; primitives have no dot and are used
			// whole, e.g. Jint.
			idx = result.lastIndexOf(".");
			if (idx >= 0)
			{
				cobolCode.append(
					'J'
						+ result.substring(
							idx + 1,
							result.length()));
			}
			else
			{
				cobolCode.append("J" + result);
			}
		}

		if (dimensions > 0)
		{
			for (int i = 0; i < dimensions; ++i)
			{
				result.append("[]");
				if (cobolCode != null)
				{
					cobolCode.append("_a");
				}
			}
		}

		return (result.toString());
	}

	/**
	 * All log helpers end here and record an error status through ConsolePlugin.
	 */
	public static void log(String message, Throwable exception)
	{
		ConsolePlugin.log(ConsolePlugin.newErrorStatus(message, exception));
	}

	public static void log(Throwable exception)
	{
		// The exception's toString, class name plus message, becomes the status text.
		log(exception.toString(), exception);
	}

	public static void log(String message)
	{
		log(message, null);
	}

	public static void logError(String message)
	{
		logMessage(message, SWT.ERROR);
	}

	/**
	 * Shows a message box with the given SWT icon style over the active workbench window through
	 * an SwtWorker; a null message is ignored, and logError is this call with SWT.ERROR.
	 */
	public static void logMessage(final String message, final int iconType)
	{
		if (message == null)
		{
			return;
		}

		new SwtWorker(false)
		{
			public void launch()
			{
				MessageBox mb =
					new MessageBox(
						PlatformUI
							.getWorkbench()
							.getActiveWorkbenchWindow()
							.getShell(),
						iconType);

				mb.setMessage(message);

				mb.open();
			}
		}.start();
	}

	/**
	 * The anonymous worker cannot assign a local variable, so it writes into a one-element array
	 * that is read after start() returns; the result stays null if launch has not set it or the
	 * view is not open.
	 */
	public static ObvivexNavigator findObvivexNavigator()
	{
		final ObvivexNavigator[] result = new ObvivexNavigator[1];

		new SwtWorker(true)
		{
			public void launch()
			{
				result[0] =
					(ObvivexNavigator) ObvivexEditorPlugin
						.getDefault()
						.getWorkbench()
						.getActiveWorkbenchWindow()
						.getActivePage()
						.findView("com.obvivex.plugins.editor.views.ObvivexNavigator");
			}
		}.start();

		return result[0];
	}

	/**
	 * True when the folder is exactly one of the -sp= entries of the project's current mode,
	 * resolved with getFolder; subfolders of an entry do not count.
	 */
	public static boolean isCopyFolder(IContainer fld)
	{
		if (fld.getProject() == null)
		{
			return (false);
		}

		String spOpt = getPersistentProperty(fld.getProject(), getCurrentSettingMode(fld.getProject()), "-sp=");

		if (spOpt == null)
		{
			return (false);
		}

		StringTokenizer st = new StringTokenizer(spOpt, File.pathSeparator);

		while (st.hasMoreTokens())
		{
			try
			{
				if (getFolder(fld.getProject(), st.nextToken()).equals(fld))
				{
					return (true);
				}
			}
			catch (CoreException e)
			{
			}
		}

		return (false);
	}

	/**
	 * isOutputFolder, isListFolder, isErrFolder and isEfdFolder each compare the folder with the
	 * path held by one option in the project's current mode.
	 */
	public static boolean isOutputFolder(IContainer fld)
	{
		return (isFolder(fld, getCurrentSettingMode(fld.getProject()), "-od="));
	}

	public static boolean isListFolder(IContainer fld)
	{
		return (isFolder(fld, getCurrentSettingMode(fld.getProject()), "-lo="));
	}

	public static boolean isErrFolder(IContainer fld)
	{
		return (isFolder(fld, getCurrentSettingMode(fld.getProject()), "-eo="));
	}

	public static boolean isEfdFolder(IContainer fld)
	{
		return (isFolder(fld, getCurrentSettingMode(fld.getProject()), "-efo="));
	}

	/**
	 * Exact match only; an unset option, a container without a project or a CoreException give
	 * false.
	 */
	private static boolean isFolder(IContainer fld, String mode, String optName)
	{
		if (fld.getProject() == null)
		{
			return (false);
		}

		String opt = getPersistentProperty(fld.getProject(), mode, optName);

		if (opt == null)
		{
			return (false);
		}

		try
		{
			return (getFolder(fld.getProject(), opt).equals(fld));
		}
		catch (CoreException ex)
		{
		}

		return (false);
	}

	/**
	 * Exact comparison with the configured source folder; isInSourceFolder also accepts folders
	 * below it.
	 */
	public static boolean isSourceFolder(IContainer fld)
	{
		try
		{
			if (fld.getProject() == null)
			{
				return (false);
			}

			return getSourceFolder(fld.getProject()).equals(fld);
		}
		catch (CoreException ex)
		{
		}

		return (false);
	}

	public static boolean isInSourceFolder(IFile file)
	{
		return (isInSourceFolder(file.getParent()));
	}

	/**
	 * True when the container is the source folder or lies anywhere below it in a project with the
	 * base nature; the walk follows parents up to the workspace root.
	 */
	public static boolean isInSourceFolder(IContainer fld)
	{
		try
		{
			IProject prj = fld.getProject();

			if (prj == null
				|| prj.getNature(OBVIVEX_NATURE_ID) == null)
			{
				return (false);
			}
		}
		catch (CoreException ex)
		{
			return (false);
		}

		try
		{
			IContainer sf = getSourceFolder(fld.getProject());

			for (IContainer c = fld; !(c instanceof IWorkspaceRoot); c =
				c.getParent())
			{
				if (c.equals(sf))
				{
					return (true);
				}
			}

			return (false);
		}
		catch (CoreException ex)
		{
			return (false);
		}
	}

	/**
	 * A file counts as text when no editor is registered for it or its default editor is
	 * ObvivexEditor or the default text editor; a CoreException gives false.
	 */
	public static boolean isTextFile(IFile file)
	{
		try
		{
			IEditorDescriptor eDesc = IDE.getEditorDescriptor(file);

			if (eDesc != null
				&& !eDesc.getId().equals(ObvivexEditor.ID)
				&& !eDesc.getId().equals(DEFAULT_TEXT_EDITOR_ID))
			{
				return (false);
			}

			return (true);
		}
		catch (CoreException ex)
		{
			return (false);
		}
	}

	/**
	 * Source files are text files anywhere under the source folder.
	 */
	public static boolean isSourceFile(IFile file)
	{
		if (isInSourceFolder(file) && isTextFile(file))
		{
			return (true);
		}

		return (false);
	}

	/**
	 * Files with the extension def, cpy, evt or prd are copy files wherever they are, compared
	 * case-sensitively. Others must lie at any depth below one of the relative -sp= folders of the
	 * current mode and open in a text editor, by the same rule as isTextFile.
	 */
	public static boolean isCopyFile(IFile file, String ext)
	{
		try
		{
			if (ext != null
				&& (ext.equals("def")
					|| ext.equals("cpy")
					|| ext.equals("evt")
					|| ext.equals("prd")))
			{
				return (true);
			}

			IProject prj = file.getProject();

			if (prj == null
				|| prj.getNature(OBVIVEX_NATURE_ID) == null)
			{
				return (false);
			}

			IContainer[] cpf = getCopyFolders(prj, getCurrentSettingMode(prj));

			boolean ok = false;

			// The outer loop runs over the copy folders and the inner walk goes from the file's
			// parent up to the workspace root; ok stops both once an ancestor matches.
			for (int i = 0; !ok && i < cpf.length; ++i)
			{
				for (IContainer c = file.getParent();
					!ok && !(c instanceof IWorkspaceRoot);
					c = c.getParent())
				{
					if (c.equals(cpf[i]))
					{
						ok = true;
					}
				}
			}

			if (!ok)
			{
				return (false);
			}

			IEditorDescriptor eDesc = IDE.getEditorDescriptor(file);

			if (eDesc != null
				&& !eDesc.getId().equals(ObvivexEditor.ID)
				&& !eDesc.getId().equals(DEFAULT_TEXT_EDITOR_ID))
			{
				return (false);
			}

			return (true);
		}
		catch (CoreException ex)
		{
			return (false);
		}
	}

	/**
	 * Shows a failed workbench operation on the UI thread and waits for it; a CoreException cause
	 * gets an ErrorDialog with its status, any other cause is logged and shown with its class name
	 * and message.
	 */
	private static void handleExecutionException(final ExecutionException eex)
	{
		Display.getDefault().syncExec(new Runnable()
		{
			public void run()
			{
				Throwable cause = eex.getCause();
				Shell shell =
					PlatformUI
						.getWorkbench()
						.getActiveWorkbenchWindow()
						.getShell();

				if (cause instanceof CoreException)
				{
					CoreException ce = (CoreException) cause;
					ErrorDialog.openError(
						shell,
						ce.getClass().getName(),
						null,
						ce.getStatus());
				}
				else
				{
					PluginUtilities.log(cause);

					MessageDialog.openError(
						shell,
						cause.getClass().getName(),
						cause.getMessage());
				}
			}
		});
	}

	/**
	 * Creates the file through the workbench operation history, null contents giving an empty
	 * file; returns false after showing the error when the operation fails.
	 */
	public static boolean createFile(IFile file, InputStream contents)
	{
		ByteArrayInputStream bais = null;
		try
		{
			CreateFileOperation op = null;

			if (contents == null)
			{
				// Only the stream made here is closed in finally; a stream passed in stays the
				// caller's to close.
				bais = new ByteArrayInputStream(new byte[] {
				});

				op = new CreateFileOperation(file, bais);
			}
			else
			{
				op = new CreateFileOperation(file, contents);
			}

			PlatformUI
				.getWorkbench()
				.getOperationSupport()
				.getOperationHistory()
				.execute(op, null, null);
		}
		catch (ExecutionException ex)
		{
			handleExecutionException(ex);
			return (false);
		}
		finally
		{
			if (bais != null)
			{
				try
				{
					bais.close();
				}
				catch (IOException ioex)
				{
				}
			}
		}

		return (true);
	}

	/**
	 * Creates a linked file pointing at location through the operation history instead of writing
	 * contents.
	 */
	public static boolean createLinkFile(IFile file, URI location)
	{
		ByteArrayInputStream bais = null;
		try
		{
			CreateLinkFileOperation op = new CreateLinkFileOperation(file, location, "com.obvivex.plugins.editor.ObvivexEditor");

			PlatformUI
				.getWorkbench()
				.getOperationSupport()
				.getOperationHistory()
				.execute(op, null, null);
		}
		catch (ExecutionException ex)
		{
			handleExecutionException(ex);
			return (false);
		}
		finally
		{
			if (bais != null)
			{
				try
				{
					bais.close();
				}
				catch (IOException ioex)
				{
				}
			}
		}

		return (true);
	}

	/**
	 * Replaces the file's contents through the operation history, null meaning empty; keepHistory
	 * is handed to the operation.
	 */
	public static boolean modifyFile(
		IFile file,
		InputStream contents,
		boolean keepHistory)
	{
		ByteArrayInputStream bais = null;
		try
		{
			ModifyFileOperation op = null;

			if (contents == null)
			{
				bais = new ByteArrayInputStream(new byte[] {
				});

				op = new ModifyFileOperation(file, bais, keepHistory);
			}
			else
			{
				op = new ModifyFileOperation(file, contents, keepHistory);
			}

			PlatformUI
				.getWorkbench()
				.getOperationSupport()
				.getOperationHistory()
				.execute(op, null, null);
		}
		catch (ExecutionException ex)
		{
			handleExecutionException(ex);
			return (false);
		}
		finally
		{
			if (bais != null)
			{
				try
				{
					bais.close();
				}
				catch (IOException ioex)
				{
				}
			}
		}

		return (true);
	}

	/**
	 * deleteFile, deleteFolder and createFolder follow one pattern: run a single operation through
	 * the history, return true on success and false after showing the error.
	 */
	public static boolean deleteFile(IFile file, boolean keepHistory)
	{
		try
		{
			PlatformUI
				.getWorkbench()
				.getOperationSupport()
				.getOperationHistory()
				.execute(new DeleteFileOperation(file, keepHistory), null, null);

			return (true);
		}
		catch (ExecutionException ex)
		{
			handleExecutionException(ex);
			return (false);
		}
	}

	public static boolean deleteFolder(IFolder folder)
	{
		try
		{
			PlatformUI
				.getWorkbench()
				.getOperationSupport()
				.getOperationHistory()
				.execute(new DeleteFolderOperation(folder), null, null);

			return (true);
		}
		catch (ExecutionException ex)
		{
			handleExecutionException(ex);
			return (false);
		}
	}

	public static boolean createFolder(IFolder folder)
	{
		try
		{
			PlatformUI
				.getWorkbench()
				.getOperationSupport()
				.getOperationHistory()
				.execute(new CreateFolderOperation(folder), null, null);

			return (true);
		}
		catch (ExecutionException ex)
		{
			handleExecutionException(ex);
			return (false);
		}
	}

	/**
	 * Searches the -sp= entries of the mode for name, looking in each entry folder and then its
	 * subfolders depth first, and returns null when nothing matches or the option is unset.
	 * Backslashes in entries become slashes so Windows-style entries resolve.
	 */
	public static IFile findCopyFile(
		String name,
		String mode,
		IProject project)
	{
		String spOpt = getPersistentProperty(project, mode, "-sp=");

		if (spOpt != null)
		{
			StringTokenizer stn =
				new StringTokenizer(spOpt, File.pathSeparator);

			while (stn.hasMoreTokens())
			{
				IResource res =
					findMember(
						project,
						new Path(stn.nextToken().replace('\\', '/')));

				// Source path entries that exist as containers are searched in order. Later
				// entries are reached when the name is not found in an earlier one.
				if (res instanceof IContainer)
				{
					IFile found = findRecur((IContainer) res, new Path(name));
					if (found != null)
					{
						return (found);
					}
				}
			}
		}

		return (null);
	}

	/**
	 * Checks the path directly under cnt first, then each subfolder in members() order, returning
	 * the first hit; a CoreException while listing ends the search of that container with null.
	 */
	private static IFile findRecur(IContainer cnt, Path name)
	{
		IResource result = findMember(cnt, name);

		if (result instanceof IFile)
		{
			return ((IFile) result);
		}

		try
		{

			IResource[] members = cnt.members();

			for (int i = 0; i < members.length; ++i)
			{
				if (members[i] instanceof IFolder)
				{
					result = findRecur((IFolder) members[i], name);
					if (result != null)
					{
						return ((IFile) result);
					}
				}
			}
		}
		catch (CoreException e)
		{
		}

		return (null);
	}

	/**
	 * Case is ignored only on win32, whose file system treats names that way.
	 */
	public static IResource findMember(IContainer cnt, IPath path)
	{
		return (
			findMember(
				cnt,
				path,
				Platform.getOS().equals(Platform.OS_WIN32)));
	}

	/**
	 * Walks path one segment at a time by scanning the members of the current container, which
	 * makes a case-insensitive match possible. A missing segment, an empty path or a CoreException
	 * gives null.
	 */
	public static IResource findMember(
		IContainer cnt,
		IPath path,
		boolean ignoreCase)
	{
		try
		{
			String[] segments = path.segments();

			for (int i = 0; i < segments.length; ++i)
			{
				IResource[] members = cnt.members();

				boolean found = false;

				for (int j = 0; j < members.length && !found; ++j)
				{
					String s1 = segments[i];
					if (ignoreCase)
					{
						s1 = s1.toLowerCase();
					}
					String s2 = members[j].getName();
					if (ignoreCase)
					{
						s2 = s2.toLowerCase();
					}
					if (s1.equals(s2))
					{
						found = true;
						if (i == segments.length - 1)
						{
							return (members[j]);
						}
						else
						{
							cnt = (IContainer) members[j];
						}
					}
				}

				if (!found)
				{
					return (null);
				}
			}
		}
		catch (CoreException e)
		{
		}

		return (null);
	}

	/**
	 * Extracts the Cobol data name around cursor position cp: a tail from cp onward and, if
	 * getHead, a head from the text before cp; cp outside the string gives null. E.g. DISPLAY
	 * WS-VAR with cp 11 gives head WS- and tail VAR, so WS-VAR.
	 */
	public static String findVariableName(String str, int cp, boolean getHead)
	{
		if (cp < 0 || cp >= str.length())
		{
			return null;
		}
		else
		{
			String head = "";
			String tail = "";
			String delimString = TAIL_DELIM_STRING;
			char delims[] = delimString.toCharArray();
			StringTokenizer st =
				new StringTokenizer(str.substring(cp), delimString, true);
			String tk;
			// The first token is kept only when it is not a delimiter, so a cursor on a space or
			// bracket gives no tail name.
			if (st.hasMoreTokens())
			{
				tk = st.nextToken();
				boolean ok = true;
				for (int i = 0; i < delims.length && ok; ++i)
				{
					ok &= delims[i] != tk.charAt(0);
				}
				if (ok)
				{
					tail = tk;
				}

				// Spaces after the name are added to the tail; tk ends as the first non-space
				// token, which decides whether a qualifier or subscript follows.
				while (st.hasMoreTokens()
					&& (tk = st.nextToken()).equals(" "))
				{
					tail += tk;
				}

				// Qualification with OF or IN: MOVE A OF B TO C with cp 5 builds A OF , then a
				// recursive call at cp 10 returns B plus its space, giving A OF B with a trailing
				// space. Chains such as A OF B OF C are followed through the recursion.
				if (tk.equalsIgnoreCase("of") || tk.equalsIgnoreCase("in"))
				{
					tail += tk;
					while (st.hasMoreTokens()
						&& (tk = st.nextToken()).equals(" "))
					{
						tail += tk;
					}
					String of = findVariableName(str, cp + tail.length(), false);
					if (of != null)
					{
						tail += of;
					}
				}
				else
				{
					// Subscripts are added up to the matching closing parenthesis, counting nested
					// ones, so X(I (J)) is kept whole; without a match the rest of the string is
					// taken.
					if (tk.equals("("))
					{
						int openPar = 1;
						tail += tk;
						while (st.hasMoreTokens())
						{
							tail += (tk = st.nextToken());
							if (tk.equals("("))
							{
								++openPar;
							}
							if (tk.equals(")"))
							{
								if (openPar > 1)
								{
									--openPar;
								}
								else
								{
									break;
								}
							}
						}
					}
				}
			}

			// The head is the last token before cp; it is dropped when that token is a delimiter,
			// so a space right before cp gives no head.
			if (getHead)
			{
				delimString = HEAD_DELIM_STRING;
				delims = delimString.toCharArray();
				st = new StringTokenizer(str.substring(0, cp), delimString, true);

				int ct = st.countTokens();
				if (ct > 0)
				{
					for (int i = 0; i < ct - 1; ++i)
					{
						st.nextToken();
					}

					tk = st.nextToken();
					boolean ok = true;
					for (int i = 0; i < delims.length && ok; ++i)
					{
						ok &= delims[i] != tk.charAt(0);
					}
					if (ok)
					{
						head = tk;
					}
				}
			}

			return (head + tail);
		}
	}

	/**
	 * Returns prefix plus the smallest number from 1 plus suffix naming no existing file in
	 * parent, e.g. prog and .cbl with prog1.cbl present give prog2.cbl; with no parent the 1 name
	 * is returned unchecked.
	 */
	public static String getSuggestedFileName(IContainer parent, String prefix, String suffix)
	{
		if (parent == null)
		{
			return (prefix + "1" + suffix);
		}

		int idx = 1;

		String result;

		while (parent.getFile(
			new Path(result = prefix + Integer.toString(idx) + suffix))
			.exists())
		{
			++idx;
		}

		return (result);
	}

	/**
	 * Mode-specific new-project preferences live under obvivex.newproject.<mode>.<key>, e.g. key
	 * debug in mode Release reads obvivex.newproject.Release.debug.
	 */
	public static boolean getBooleanValue(
		String key,
		String mode,
		IPreferenceStore store)
	{
		return (
			getBooleanValue(
				"obvivex.newproject." + mode + "." + key,
				store));
	}

	/**
	 * A stored value wins; otherwise the store's default is returned.
	 */
	public static boolean getBooleanValue(String key, IPreferenceStore store)
	{
		if (store.contains(key))
		{
			return (store.getBoolean(key));
		}

		return (store.getDefaultBoolean(key));
	}

	public static String getDefaultString(
		String key,
		String mode,
		IPreferenceStore store)
	{
		return (
			store.getDefaultString(
				"obvivex.newproject." + mode + "." + key));
	}

	public static boolean getDefaultBoolean(
		String key,
		String mode,
		IPreferenceStore store)
	{
		return (
			store.getDefaultBoolean(
				"obvivex.newproject." + mode + "." + key));
	}

	public static String getStringValue(String key, IPreferenceStore store)
	{
		if (store.contains(key))
		{
			return (store.getString(key));
		}

		return (store.getDefaultString(key));
	}

	public static String getStringValue(
		String key,
		String mode,
		IPreferenceStore store)
	{
		return (
			getStringValue(
				"obvivex.newproject." + mode + "." + key,
				store));
	}

	/**
	 * Writes to the same mode-specific key that getStringValue(key, mode, store) reads.
	 */
	public static void setStringValue(
		String key,
		String mode,
		String value,
		IPreferenceStore store)
	{
		store.setValue("obvivex.newproject." + mode + "." + key, value);
	}

	/**
	 * Accepts only integers from 1 to 65535; null, empty or non-numeric input gives false.
	 */
	public static boolean validatePortNumber(String portNumber)
	{
		boolean ok = false;

		if (portNumber != null)
		{
			try
			{
				int p = Integer.parseInt(portNumber);

				ok = (p >= 1 && p <= 65535);
			}
			catch (NumberFormatException ex)
			{
			}
		}

		return (ok);
	}

	public static boolean validateHostName(String hostName)
	{
		if (hostName != null && hostName.length() <= 63)
		{
			if (hostName.matches(domainNameRule)
				&& hostName.matches(oneAlpha))
			{
				return (true);
			}

			if (validateIPAddress(hostName))
			{
				return (true);
			}
		}

		return (false);
	}

	public static boolean validateIPAddress(String ipAddress)
	{
		StringTokenizer stn = new StringTokenizer(ipAddress, ".");
		int i;
		if (stn.countTokens() != 4)
		{
			return (false);
		}
		while (stn.hasMoreTokens())
		{
			try
			{
				i = Integer.parseInt(stn.nextToken());
				if (i < 0 || i > 255)
				{
					return (false);
				}
			}
			catch (NumberFormatException ex)
			{
				return (false);
			}
		}
		return (true);
	}

	/**
	 * Loads propertyFile and sets each entry in Config under configKey of its name; an unreadable
	 * file leaves props empty and sets nothing. The names are returned for unsetProperties.
	 */
	private static Enumeration setProperties(String propertyFile)
	{
		Properties props = new Properties();
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(propertyFile);
			props.load(in);
		}
		catch (IOException ex)
		{
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
		for (Enumeration en = props.propertyNames(); en.hasMoreElements();)
		{
			String k = (String) en.nextElement();
			Config.setProperty(configKey(k), props.getProperty(k));
		}

		// A fresh enumeration is returned because the loop above used up the first one.
		return (props.propertyNames());
	}

	private static void unsetProperties(Enumeration propertyNames)
	{
		while (propertyNames.hasMoreElements())
		{
			Config.unsetProperty(configKey((String) propertyNames.nextElement()));
		}
	}

	/**
	 * Keys starting with "obvivex" lose that prefix; setProperties and unsetProperties both go
	 * through here, so a prefixed key is unset under the name it was set with.
	 */
	private static String configKey(String k)
	{
		return k.startsWith("obvivex") ? k.substring("obvivex".length()) : k;
	}

	/**
	 * Hex text of the bytes, two upper-case digits each. Integer.toHexString sign-extends negative
	 * bytes, e.g. -1 gives FFFFFFFF, so only the last two digits are kept; 10 gives A and is
	 * padded to 0A. An empty array gives an empty string.
	 */
	public static String hexToAscii(byte[] b)
	{
		StringBuffer result = new StringBuffer();
		String hex;
		int i;
		int l;
		for (i = 0; i < b.length; ++i)
		{
			hex = Integer.toHexString(b[i]).toUpperCase();
			if ((l = hex.length()) == 1)
			{
				hex = "0" + hex;
			}
			else
			{
				if (l > 2)
				{
					hex = hex.substring(hex.length() - 2);
				}
			}
			result.append(hex);
		}
		return (result.toString());
	}

	/**
	 * Reverse of hexToAscii: an odd-length string gets a leading 0, e.g. ABC becomes 0ABC and
	 * yields bytes 0x0A and 0xBC; non-hex characters throw NumberFormatException.
	 */
	public static byte[] asciiToHex(String s)
	{
		if (s.length() % 2 == 1)
		{
			s = "0" + s;
		}
		byte[] result = new byte[s.length() / 2];
		int i = 0;
		int j = 0;
		while (i < s.length())
		{
			result[j] =
				(byte) (Integer.parseInt(s.substring(i, i + 2), 16));
			i += 2;
			++j;
		}
		return (result);
	}

	/**
	 * Looks for an open editor on the file in the active page, run through syncExec so the result
	 * is set before return; no window or page, another editor type or any failure gives null.
	 */
	public static ObvivexEditor findObvivexEditorForInput(final IFile file)
	{
		if (file == null)
		{
			return null;
		}
		final ObvivexEditor[] result = new ObvivexEditor[1];
		Display.getDefault().syncExec(new Runnable()
		{
			public void run()
			{
				try
				{
					IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().
						getActivePage().findEditor(new FileEditorInput(file));
					if (editor instanceof ObvivexEditor)
					{
						result[0] = (ObvivexEditor) editor;
					}
				}
				catch (Exception e)
				{
				}
			}
		});
		return result[0];

	}

	/**
	 * Listeners added here are called by addSettingMode and removeSettingMode for every resource.
	 */
	public static void addSettingModeListener(SettingModeListener sml)
	{
		settingModeListeners.addElement(sml);
	}

	public static void removeSettingModeListener(SettingModeListener sml)
	{
		settingModeListeners.removeElement(sml);
	}

	/**
	 * Null-safe equality: two nulls are equal, a single null is not, otherwise o1.equals(o2)
	 * decides.
	 */
	public static boolean equals(Object o1, Object o2)
	{
		if (o1 != null)
		{
			if (o2 != null)
			{
				return (o1.equals(o2));
			}

			return (false);
		}

		if (o2 != null)
		{
			return (false);
		}
		
		return (true);
	}
}
