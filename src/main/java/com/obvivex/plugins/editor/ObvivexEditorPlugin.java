/*
 * Acts as the editor plug-in's shared instance: it creates its color, image and font providers,
 * scanners, template store and context-type registry on first use, and reads preferences from the
 * store, falling back to the store default when a key is unset. On start it registers a workspace
 * listener that carries per-file persistent properties across a source file's removal and addition
 * within one change, and attaches one shared property listener to open projects with the editor
 * nature. It also creates an IO console. When a companion IDE bundle is present, it offers to
 * import preference files on the first start in a workspace and to export them at shutdown. Stop
 * detaches the listeners and releases the color and image providers.
 */
package com.obvivex.plugins.editor;

import com.obvivex.plugins.editor.launch.externaltools.RemoteCompilerManager;
import com.obvivex.plugins.editor.preferences.ObvivexPreferenceInitializer;
import com.obvivex.plugins.editor.util.ColorProvider;
import com.obvivex.plugins.editor.util.FontProvider;
import com.obvivex.plugins.editor.util.ImageProvider;
import com.obvivex.plugins.editor.util.InternalErrorException;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.veryant.obvivex.compiler.ObviVexProduct;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.editors.text.templates.ContributionContextTypeRegistry;
import org.eclipse.ui.editors.text.templates.ContributionTemplateStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * This is the editor plug-in class
 */
public class ObvivexEditorPlugin extends AbstractUIPlugin {
    public static final String rcsid =
	    "$Id: IscobolEditorPlugin.java,v 1.28 2009/03/09 11:13:50 devuser Exp $";

    /**
     * The only context type added to the registry built in getContextTypeRegistry, so every
     * template store entry uses it.
     */
    public static final String CONTEXT_TYPE_ID = "com.obvivex.plugins.editor.procDivision";

    public static final String ID = "com.obvivex.plugins.editor.ObvivexEditor";

    // Persistent property keys for all the ObvivexEditorPlugin
    public static final String OBVIVEX_PARTITIONING = "__obvivex_partitioning";
    public static final String OPTION_CHECKED = "___obvivex.option.true";
    public static final String OPTION_NOT_CHECKED = "___obvivex.option.false";
    public static final String LOGS_KEY = "logsdir";
    public static final String ERR_KEY = "errdir";
    public static final String LIST_KEY = "listdir";
    public static final String DATA_KEY = "datadir";
    public static final String SOURCE_KEY = "sourcedir";
    public static final String RESOURCES_KEY = "resourcesdir";
    public static final String SCREEN_KEY = "screendir";
    public static final String FD_KEY = "fddir";
    public static final String CLASSPATH_KEY = "obvivex.classpath";
    public static final String USE_FILE_OPTIONS_KEY = "obvivex.checkfileopt";

    public static final String DEFAULT_SOURCE_DIR = "source";
    public static final String DEFAULT_SCREEN_DIR = "screen";
    public static final String DEFAULT_FD_DIR = "fd";
    public static final String DEFAULT_DATA_DIR = "data";
    public static final String DEFAULT_LOGS_DIR = "logs";
    public static final String DEFAULT_ERR_DIR = "errs";
    public static final String DEFAULT_LIST_DIR = "list";
    public static final String DEFAULT_RESOURCES_DIR = "resources";
    public static final String DEFAULT_OUTPUT_DIR = "output";
    public static final String DEFAULT_TRASLAT_DIR = "translated";
    public static final String DEFAULT_COPY_DIR = "cpy";

    // PREPROC infos
    public static final String PREPROC_PRG_KEY = "obvivex.preproc.prg";
    public static final String PREPROC_ENVIR_KEY = "obvivex.preproc.env";
    public static final String PREPROC_ENABLED_KEY = "obvivex.preproc.en";

    // Remote compiler options
    public static final String REMOTECOMP_ENABLED_KEY = "obvivex.rc.en";
    public static final String REMOTECOMP_HOST_KEY = "obvivex.rc.host";
    public static final String REMOTECOMP_PORT_KEY = "obvivex.rc.port";
    public static final String REMOTECOMP_GENCLASS_KEY = "obvivex.rc.genclass";
    public static final String REMOTECOMP_GENERR_KEY = "obvivex.rc.generr";
    public static final String REMOTECOMP_GENLIST_KEY = "obvivex.rc.genlist";
    public static final String REMOTECOMP_PPLIST_KEY = "obvivex.rc.pplist";

    /*
     * Keys for the persistent properties stored on the program or on the
     * project.
     */
    public static final String PROGRAM_ARGUMENTS_KEY = "obvivex.prog.args";

    public static final String PROGRAM_SYSTEM_PROPERTIES_KEY = "obvivex.prog.sysprops";

    public static final String PROGRAM_IS_JAR_KEY = "obvivex.prog.isjar";

    public static final String PROGRAM_CLASSPATH_KEY = "obvivex.prog.cp";

    public static final String PROGRAM_ENV_VARIABLES_KEY = "obvivex.prog.envvars";

    public static final String PROGRAM_ENV_VARIABLE_COUNT_KEY = "obvivex.prog.envvarcount";

    public static final String PROGRAM_APPEND_ENV_KEY = "obvivex.prog.appenv";

    public static final String PROGRAM_WORKDIR_KEY = "obvivex.prog.workdir";

    public static final String CLASS_ATTR = "classFile";

    public static final String FILELIST_ATTR = "fileList";

    /**
     * Registered in start for PRE_DELETE and PRE_BUILD events; a PRE_DELETE event only detaches
     * the property listener of the resource being deleted, and any other event walks the delta.
     */
    private class MyResourceChangeListener implements IResourceChangeListener {
	public void resourceChanged(IResourceChangeEvent event) {
	    if (event.getType() == IResourceChangeEvent.PRE_DELETE) {
		PluginUtilities.removePropertyChangeListener(event
			.getResource());
	    } else {
		IResourceDelta delta = event.getDelta();
		// Used as a set of projects that lost a source file in this delta; each key maps to
		// itself, and each project is saved once afterwards.
		final Hashtable projects = new Hashtable();
		// Single-element arrays let the anonymous visitor update these values, since it may only
		// capture final locals; each holds the latest source file whose counterpart has not yet
		// appeared.
		final IFile[] lastAdded = new IFile[1];
		final IFile[] lastRemoved = new IFile[1];
		IResourceDeltaVisitor visitor = new IResourceDeltaVisitor() {
		    public boolean visit(IResourceDelta delta)
			    throws CoreException {
			IResource res = delta.getResource();
			if (res.getType() == IResource.FILE) {
			    IFile file = (IFile) res;
			    switch (delta.getKind()) {
			    case IResourceDelta.ADDED:
				if (PluginUtilities.isSourceFile(file)) {
				    // An addition that follows an unmatched removal is taken as the second half of
				    // a move or rename. For example, removing A then adding B copies A's
				    // properties onto B and clears them from A.
				    if (lastRemoved[0] != null) {
					PluginUtilities
						.copyPersistentProperties(
							lastRemoved[0], file);
					PluginUtilities
						.removePersistentProperties(lastRemoved[0]);
					lastRemoved[0] = null;
				    } else {
					// No pending removal yet, so this addition waits for a later removal in the
					// same delta to pair with.
					lastAdded[0] = file;
				    }
				}
				break;
			    case IResourceDelta.REMOVED:
				if (PluginUtilities.isSourceFile(file)) {
				    // Same pairing in the other order: if B's addition was visited before A's
				    // removal, A's properties still move to B.
				    if (lastAdded[0] != null) {
					PluginUtilities
						.copyPersistentProperties(
							file, lastAdded[0]);
					PluginUtilities
						.removePersistentProperties(file);
					lastAdded[0] = null;
				    } else {
				    // A second removal with no addition in between leaves the earlier one
				    // unpaired, so its properties are dropped before this file takes its place.
				    if (lastRemoved[0] != null) {
					PluginUtilities
						.removePersistentProperties(lastRemoved[0]);
				    }
				    lastRemoved[0] = file;
				    }
				    projects.put(file.getProject(), file
					    .getProject());
				}
				return false;
			    default:
				break;
			    }
			}
			// Returning true lets the walk descend through projects and folders to reach the files
			// inside them.
			return true;
		    }
		};
		try {
		    delta.accept(visitor);
		} catch (CoreException e) {
		}
		// A removal still unpaired after the whole delta is treated as a plain delete, so its
		// properties are discarded. For example, a delta that only removes C clears C's
		// properties.
		if (lastRemoved[0] != null) {
		    PluginUtilities.removePersistentProperties(lastRemoved[0]);
		}
		// Project options are saved on a new thread, so the listener returns without waiting; the
		// listener no longer touches the table once the thread starts.
		new Thread() {
		    public void run() {
			Enumeration e = projects.elements();
			while (e.hasMoreElements()) {
			    IProject project = (IProject) e.nextElement();
			    PluginUtilities.saveProjectOptions(project);
			}
		    }
		}.start();
	    }
	}
    }

    static {
	// Runs once when the class is loaded, before any instance or accessor is used.
	ObviVexProduct.configure();
    }

    // The shared instance.
    private static ObvivexEditorPlugin fgInstance;

    // Partitioner per il parsing codeScanner > multiline
    private ObvivexPartitionScanner fPartitionScanner;

    // Lexer per la syntax highlighting delle regole
    private RuleBasedScanner codeScanner;

    // The Color Provider
    private ColorProvider colorProvider;

    // The Image Provider
    private ImageProvider imageProvider;

    // Font provider
    private FontProvider fontProvider;

    /**
     * Built lazily by getTemplateStore and kept for the life of the plug-in.
     */
    private TemplateStore tStore;

    /**
     * A single listener instance is shared by every project it is attached to, so each project
     * reacts the same way.
     */
    private PropertyChangeListener propchangelist;

    private ContributionContextTypeRegistry ctRegistry;

    /**
     * Kept so stop can remove exactly the listener that start registered.
     */
    private IResourceChangeListener reschangelist;

    /**
     * Null until start runs; getConsole returns it as it stands.
     */
    private IOConsole ioconsole;

    /**
     * Captured once in start; null before then.
     */
    private String[] commandLineArgs;

    /**
     * Constructor.
     */
    public ObvivexEditorPlugin() {
	super();
	// Each construction replaces the shared instance, so getDefault returns the most recently
	// constructed plug-in.
	fgInstance = this;
    }

    /**
     * Gets the color provider.
     * 
     * @return the Color Provider instance.
     */
    public ColorProvider getColorProvider() {
	// Created on first request; stop disposes the color and image providers only if they were
	// created.
	if (colorProvider == null)
	    colorProvider = new ColorProvider();
	return colorProvider;
    }

    /**
     * Gets the image provider.
     * 
     * @return the Image Provider instance.
     */
    public ImageProvider getImageProvider() {
	if (imageProvider == null)
	    imageProvider = new ImageProvider();
	return imageProvider;
    }

    /**
     * Gets the font provider.
     * 
     * @return Font Provider.
     */
    public FontProvider getFontProvider() {
	if (fontProvider == null)
	    fontProvider = new FontProvider();
	return fontProvider;
    }

    /**
     * Returns the shared instance.
     */
    public static ObvivexEditorPlugin getDefault() {
	// If called before the platform has constructed the plug-in, a new instance is created, and
	// its constructor stores itself as the shared instance.
	if (fgInstance == null)
	    fgInstance = new ObvivexEditorPlugin();
	return fgInstance;
    }

    /**
     * One scanner, shared by all callers; it is created here with no rules added.
     */
    public RuleBasedScanner getIscobolCodeScanner() {
	if (codeScanner == null) {
	    codeScanner = new RuleBasedScanner();
	}
	return codeScanner;
    }

    /**
     * Uses the stored value when the key has been set and the store default otherwise. For
     * example, if the key was never written, the result is whatever default was registered for it.
     */
    public String getJavacCompiler() {
	IPreferenceStore store = getPreferenceStore();
	if (store.contains("obvivex.compiler.javac"))
	    return store.getString("obvivex.compiler.javac");
	else
	    return store.getDefaultString("obvivex.compiler.javac");
    }

    /**
     * Same lookup order as above: a stored value wins over the default.
     */
    public boolean isSyntaxHighlightingEnabled() {
	IPreferenceStore store = getPreferenceStore();
	if (store.contains("obvivex.syntaxhighlighting.enabled"))
	    return store
		    .getBoolean("obvivex.syntaxhighlighting.enabled");
	else
	    return store
		    .getDefaultBoolean("obvivex.syntaxhighlighting.enabled");
    }

    public boolean isSourceFormatColoringEnabled() {
	IPreferenceStore store = getPreferenceStore();
	if (store.contains("obvivex.sourceformat.enabled"))
	    return store
		    .getBoolean("obvivex.sourceformat.enabled");
	else
	    return store
		    .getDefaultBoolean("obvivex.sourceformat.enabled");
    }

    public String getDefaultIscobolBuild() {
	IPreferenceStore store = getPreferenceStore();
	if (store.contains("obvivex.build"))
	    return store.getString("obvivex.build");
	else
	    return store.getDefaultString("obvivex.build");
    }

    /**
     * Returns the stored width when one is set, otherwise the registered default int.
     */
    public int getTabWidth() {
	IPreferenceStore store = getPreferenceStore();
	if (store.contains("obvivex.tabwidth"))
	    return store.getInt("obvivex.tabwidth");
	else
	    return store.getDefaultInt("obvivex.tabwidth");
    }

    /**
     * Return the partition scanner for the document partioning.
     * <p>
     * 
     * @return the partition scanner
     */
    public ObvivexPartitionScanner getObvivexPartitionScanner() {
	// Created once and reused, so all documents share one partition scanner.
	if (fPartitionScanner == null) {
	    fPartitionScanner = new ObvivexPartitionScanner();
	}
	return fPartitionScanner;
    }

    /**
     * Attaches the shared listener to a project that was not covered in start, such as one created
     * or given the nature later.
     */
    public void addProject(IProject p) {
	PluginUtilities.addPropertyChangeListener(p, getPCList());
    }

    /**
     * The listener assumes every event's source is a project. A "-sp=" property change resets that
     * project's source path, a CLASSPATH_KEY change resets its class loader, and any other
     * property is ignored.
     */
    private PropertyChangeListener getPCList() {
	if (propchangelist == null) {
	    this.propchangelist = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
		    IProject p = (IProject) e.getSource();
		    if (e.getPropertyName().equals("-sp=")) {
			PluginUtilities.resetSourcePath(p);
		    } else if (e.getPropertyName().equals(CLASSPATH_KEY)) {
			PluginUtilities.resetClassLoader(p);
		    }
		}
	    };
	}
	return propchangelist;
    }

    public IOConsole getConsole() {
	return ioconsole;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
	// The superclass start runs first so that the preference store and workbench are usable by the
	// steps after it.
	super.start(context);

	manageInitialSettings();

	// Get command line arguments
	commandLineArgs = Platform.getCommandLineArgs();

	// The PRE_BUILD events carry the resource delta walked by the listener; the PRE_DELETE events
	// give it the resource being deleted.
	ResourcesPlugin.getWorkspace().addResourceChangeListener(
		reschangelist = new MyResourceChangeListener(),
		IResourceChangeEvent.PRE_DELETE
			| IResourceChangeEvent.PRE_BUILD);

	// Start listening on all existing obvivex projects
	try {
	    // Property listeners are attached only to projects that already carry the obviVex nature;
	    // projects added later need addProject.
	    IProject projects[] = ResourcesPlugin.getWorkspace().getRoot()
		    .getProjects();
	    // Checking isOpen first matters because getNature throws for a closed project, and the
	    // catch below would then end the loop for all remaining projects.
	    for (int i = 0; i < projects.length; i++) {
		if (projects[i].isOpen() && projects[i].getNature(
			"com.obvivex.plugins.editor.ObvivexEditor.ObvivexNature") != null) {
		    PluginUtilities.addPropertyChangeListener(projects[i],
			    getPCList());
		}
	    }
	} catch (CoreException e) {
	}

	// Add the Console to the Console-View
	ioconsole = new IOConsole("obviVex",
		null);
	// Registering with the console manager makes the console appear in the Console view;
	// getConsole hands out this same instance.
	ConsolePlugin.getDefault().getConsoleManager().addConsoles(
		new IConsole[] { ioconsole });

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
	// Teardown runs before the superclass stop, which comes last, so the workspace and preference
	// services are still available for each step.
	if (colorProvider != null)
	    colorProvider.dispose();

	if (imageProvider != null)
	    imageProvider.dispose();

	if (reschangelist != null) {
	    ResourcesPlugin.getWorkspace().removeResourceChangeListener(
		    reschangelist);
	}

	// Stop listening on all existing obvivex projects
	try {
	    IProject projects[] = ResourcesPlugin.getWorkspace().getRoot()
		    .getProjects();
	    for (int i = 0; i < projects.length; i++) {
		if (projects[i].getNature(
			"com.obvivex.plugins.editor.ObvivexEditor.ObvivexNature") != null) {
		    PluginUtilities
			    .removePropertyChangeListener(projects[i]);
		}
	    }
	} catch (CoreException e) {
	}

	// The remote compiler is stopped on every plug-in stop.
	RemoteCompilerManager.stopRemoteCompiler(false);
	super.stop(context);
    }

    public TemplateStore getTemplateStore() {
	if (tStore == null) {
	    // Custom templates are kept in this plug-in's preference store under CUSTOM_TEMPLATES_KEY,
	    // with contexts taken from the shared registry.
	    this.tStore = new ContributionTemplateStore(
		    getContextTypeRegistry(), getDefault()
			    .getPreferenceStore(), CUSTOM_TEMPLATES_KEY);

	    try {
		// If loading fails, the error is logged and the store is still cached and returned, so
		// callers never receive null.
		tStore.load();
	    } catch (IOException e) {
		getDefault().getLog().log(
			new Status(IStatus.ERROR, "com.obvivex.plugins.editor", 0, "", //$NON-NLS-1$
				e));
	    }

	}
	return tStore;
    }

    public String[] getCommandLineArgs() {
	return commandLineArgs;
    }

    private static final String CUSTOM_TEMPLATES_KEY = "com.obvivex.plugins.editor.customtemplates";//$NON-NLS-1$

    /**
     * Built on first call with the single CONTEXT_TYPE_ID context type, then reused.
     */
    public ContextTypeRegistry getContextTypeRegistry() {
	if (this.ctRegistry == null) {
	    this.ctRegistry = new ContributionContextTypeRegistry();
	    ctRegistry.addContextType(CONTEXT_TYPE_ID);
	}
	return this.ctRegistry;
    }

    /**
     * Static forms of the same lookup, always using the shared instance's store: the stored value
     * if present, otherwise the default.
     */
    public static int getIntFromStore(String key) {
	IPreferenceStore store = getDefault().getPreferenceStore();
	if (store.contains(key))
	    return store.getInt(key);
	else
	    return store.getDefaultInt(key);
    }

    public static boolean getBooleanFromStore(String key) {
	IPreferenceStore store = getDefault().getPreferenceStore();
	if (store.contains(key))
	    return store.getBoolean(key);
	else
	    return store.getDefaultBoolean(key);
    }

    public static String getStringFromStore(String key) {
	IPreferenceStore store = getDefault().getPreferenceStore();
	if (store.contains(key))
	    return store.getString(key);
	else
	    return store.getDefaultString(key);
    }

    /**
     * The import and export prompts appear only when the obvivexIDE bundle is installed. A failure
     * in either is logged and never blocks startup or shutdown.
     */
    private void manageInitialSettings() {
	// Nothing is prompted unless the named bundle is installed; both prompts catch and log their
	// own exceptions.
	if (Platform.getBundle("com.obvivex.plugins.obvivexIDE") != null) {
	    // The plug-in may start in a background job (a decorator), with no active window: the
	    // prompt waits for the UI thread.
	    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
		public void run() {
		    try {
			askImportSettings();
		    } catch (Exception e) {
			PluginUtilities.log(e);
		    }
		}
	    });
	    // preShutdown always returns true, so the export prompt can never veto shutdown, even when
	    // it fails.
	    PlatformUI.getWorkbench().addWorkbenchListener(
		    new IWorkbenchListener() {

			public boolean preShutdown(IWorkbench workbench,
				boolean forced) {
			    try {
				askExportSettings(workbench);
			    } catch (Exception e) {
				PluginUtilities.log(e);
			    }
			    return true;
			}

			public void postShutdown(IWorkbench workbench) {
			}
		    });

	}
    }

    /**
     * A marker file in the workspace root records that the import prompt was handled, so the
     * question comes at most once per workspace.
     */
    private void askImportSettings() throws Exception {
	String workspaceLocation = ResourcesPlugin.getWorkspace().getRoot()
		.getLocation().toOSString();
	File vIDE = new File(workspaceLocation + File.separator + ".vIDE");
	if (vIDE.exists()) {
	    return;
	}
	int val = ObvivexPreferenceInitializer.getPreferences().getInt(
		"iscobol.preferences.importsettings",
		2);
	// 2 is the default for an unset key and means ask. Once the toggle is checked, 1 is stored and
	// later workspaces skip the dialog.
	if (val == 2) {
	    Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
		    .getShell();
	    MessageDialogWithToggle md = new MessageDialogWithToggle(
		    shell,
		    "obviVex",
		    null,
		    VresourceBundle.getString("ask_import_settings_msg"),MessageDialog.QUESTION,//$NON-NLS-1$
		    new String[] { IDialogConstants.YES_LABEL,
			    IDialogConstants.NO_LABEL },
		    1,
		    VresourceBundle.getString("dont_ask_me_again_msg"),false);//$NON-NLS-1$
	    int ret = md.open();
	    // A negative result means the dialog was closed without a button, so neither the toggle
	    // nor the answer is applied.
	    if (ret >= 0) {
		if (md.getToggleState()) {
		    ObvivexPreferenceInitializer.getPreferences().putInt(
			    "iscobol.preferences.importsettings",
			    1);
		}
		if (ret == IDialogConstants.YES_ID) {
		    FileDialog fd = new FileDialog(shell,
			    SWT.OPEN);
		    fd.setFilterExtensions(new String[] { "*.prefs" });
		    String prefFile = fd.open();
		    if (prefFile != null) {
			importSettings(workspaceLocation, prefFile);
		    }
		}
	    }
	}
	// The marker is written whether the user imported or not. If an exception is thrown earlier,
	// it is not written, and the prompt returns on the next start.
	FileOutputStream out = new FileOutputStream(vIDE);
	out.close();

    }

    /**
     * Splits a combined preference file back into individual files. Each node marker line starts a
     * new output file in the workspace settings folder, and the lines after it are copied into
     * that file. For example, a marker naming "a.prefs" followed by "x=1" writes "x=1" to
     * settings/a.prefs.
     */
    private void importSettings(String workspaceLocation, String prefFile)
	    throws Exception {
	String prefRootDir = workspaceLocation + File.separator + ".metadata"
		+ File.separator + ".plugins" + File.separator
		+ "org.eclipse.core.runtime" + File.separator + ".settings";
	File prefRootDirFile = new File(prefRootDir);
	prefRootDirFile.mkdirs();
	BufferedReader in = new BufferedReader(new InputStreamReader(
		new FileInputStream(prefFile)));
	String line = in.readLine();
	// Holds the file for the current marker section; it stays null until the first marker line.
	PrintStream out = null;
	String prefFileName = null;
	while (line != null) {
	    if (line.startsWith("com.veryant.preference.node=")) {
		if (out != null) {
		    out.close();
		}
		prefFileName = line.substring("com.veryant.preference.node="
			.length());
		File outFile = new File(prefRootDir + File.separator
			+ prefFileName);
		// The canonical parent must be the settings folder itself. Names such as "../a.prefs" or
		// "sub/a.prefs" fail this test, and the import stops with an error.
		if (!prefRootDirFile.getCanonicalFile().equals(
			outFile.getCanonicalFile().getParentFile())) {
		    throw new InternalErrorException(
			    "Invalid format of preference file: " + prefFile);
		}
		out = new PrintStream(new FileOutputStream(outFile));
	    } else {
		// A content line before any marker line has no target file, so the input is rejected.
		if (out == null) {
		    throw new InternalErrorException(
			    "Invalid format of preference file: " + prefFile);
		}
		if (prefFileName.equals("org.eclipse.core.resources.prefs")) {
		    // The autobuilding flag is also applied to the running workspace, not only written to
		    // disk. Boolean.valueOf yields true only for "true" in any letter case.
		    if (line.startsWith("description.autobuilding=")) {

			IWorkspaceDescription desc = ResourcesPlugin
				.getWorkspace().getDescription();
			desc
				.setAutoBuilding(Boolean
					.valueOf(line
						.substring("description.autobuilding="
							.length())));
			ResourcesPlugin.getWorkspace().setDescription(desc);
		    }
		}
		out.println(line);
	    }
	    line = in.readLine();
	}
	if (out != null) {
	    out.close();
	}
	in.close();
    }

    /**
     * Mirrors the import prompt, with its own preference key; there is no marker file, so it asks
     * at every shutdown until the toggle stores 1.
     */
    private void askExportSettings(IWorkbench workbench) throws Exception {
	String workspaceLocation = ResourcesPlugin.getWorkspace().getRoot()
		.getLocation().toOSString();
	int val = ObvivexPreferenceInitializer.getPreferences().getInt(
		"iscobol.preferences.exportsettings",
		2);
	if (val == 2) {
	    Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
		    .getShell();
	    MessageDialogWithToggle md = new MessageDialogWithToggle(
		    shell,
		    "isCOBOL",
		    null,
		    VresourceBundle.getString("ask_export_settings_msg"),MessageDialog.QUESTION,//$NON-NLS-1$
		    new String[] { IDialogConstants.YES_LABEL,
			    IDialogConstants.NO_LABEL },
		    1,
		    VresourceBundle.getString("dont_ask_me_again_msg"),false);//$NON-NLS-1$
	    int ret = md.open();
	    if (ret >= 0) {
		if (md.getToggleState()) {
		    ObvivexPreferenceInitializer.getPreferences().putInt(
			    "iscobol.preferences.exportsettings",
			    1);
		}
		if (ret == IDialogConstants.YES_ID) {
		    FileDialog fd = new FileDialog(shell,
			    SWT.SAVE);
		    fd.setOverwrite(true);
		    fd.setFilterExtensions(new String[] { "*.prefs" });
		    String prefFile = fd.open();
		    if (prefFile != null) {
			exportSettings(workspaceLocation, prefFile);
		    }
		}
	    }
	}

    }

    /**
     * Writes every .prefs file in the settings folder into one output file, each preceded by a
     * node marker line with its name, which is the format importSettings splits. For example,
     * a.prefs and b.prefs yield a marker, a's lines, then a marker and b's lines.
     */
    private void exportSettings(String workspaceLocation, String prefFile)
	    throws Exception {
	File prefRootDir = new File(workspaceLocation + File.separator
		+ ".metadata" + File.separator + ".plugins" + File.separator
		+ "org.eclipse.core.runtime" + File.separator + ".settings");
	PrintStream out = new PrintStream(new FileOutputStream(prefFile));
	File[] prefFiles = prefRootDir.listFiles(new FilenameFilter() {
	    public boolean accept(File dir, String name) {
		// Only names ending in .prefs are exported; other files in the folder are skipped.
		if (name.endsWith(".prefs")) {
		    return true;
		}
		return false;
	    }
	});
	for (int i = 0; i < prefFiles.length; i++) {
	    out.println("com.veryant.preference.node="
		    + prefFiles[i].getName());
	    BufferedReader in = new BufferedReader(new InputStreamReader(
		    new FileInputStream(prefFiles[i])));
	    String line = in.readLine();
	    while (line != null) {
		out.println(line);
		line = in.readLine();
	    }
	    in.close();
	}
	out.close();
    }
}
