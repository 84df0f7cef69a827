/*
 * Defines the editor plugin's preference keys and registers their default values in the plugin's
 * Eclipse preference store when the platform runs this initializer. initializeDefaultPreferences
 * first copies three command-line arguments into the store as real values, but only for keys the
 * store does not yet contain. It then sets fixed defaults for editor flags, tab stops, new-project
 * folders, debugger view limits and colors. Per-mode compiler options come from two DefOptions
 * tables, with Debug extending Release, and are expanded into keys under NEW_PROJECT_PREFIX.
 * Separately, a static block opens a java.util.prefs node named after the directory holding this
 * class's code, which getPreferences hands out.
 */
package com.obvivex.plugins.editor.preferences;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;

import java.io.File;
import java.util.prefs.Preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.RGB;

/**
 * Class used to initialize default preference values.
 */

public class ObvivexPreferenceInitializer extends AbstractPreferenceInitializer {

    /** rcs id */
    public static final String rcsid = "$Id: obviVexPreferenceInitializer.java,v 1.5 2008/02/08 16:32:12 devuser Exp $";
    
    // Preference keys
    public static final String REMOTECOMPILER_CONF_FILE = "obvivex.remotecompiler.conffile";

    /**
     * CURRENT_MODE and the per-mode option keys built in initializeDefaultPreferences are formed
     * from this prefix. The directory keys further down spell out the same text literally, so they
     * would not follow a change here.
     */
    public static final String NEW_PROJECT_PREFIX = "obvivex.newproject.";
    
    /**
     * Resolves to "obvivex.newproject.currentmode". Its default "Debug" has to equal a DefOptions
     * mode name, as debugOptions.mode does.
     */
    public static final String CURRENT_MODE 	  			 			   = NEW_PROJECT_PREFIX + "currentmode";
    
    public static final String IS_FOLDING_ENABLED 	  			 		   = "obvivex.folding.enabled";
    public static final String IS_RECONCILING_ENABLED 	  			 	   = "obvivex.reconciling.enabled";
    public static final String SHOW_AREA_DELIMITER_LINES 	  			   = "obvivex.syntaxcoloring.showareadelimiterlines";
    public static final String MEMBER_HIGHLIGHT_BACKGROUND                 = "com.obvivex.plugins.editor.memberHighlight.Background";
    public static final String AREA_DELIMITER_LINES_COLOR 	  			   = "obvivex.syntaxcoloring.areadelimiterlinescolor";
    public static final String SHOW_TOOLTIP_ON_MOUSE_HOVER   			   = "obvivex.showtooltipmousehover.enabled";
    public static final String SHOW_HORIZONTAL_RULER   					   = "obvivex.showhruler";
    public static final String OUTLINE_SORT_ENABLED                        = "obvivex.outlinesort.enabled";
    public static final String SHOW_VARIABLES_AS_HEX					   = "obvivex.variableview.showhex";
    public static final String LAST_LINK_DIRECTORY                         = "obvivex.LinkDirectory";
    /**
     * These three keys get no default. initializeDefaultPreferences stores them as ordinary values
     * taken from the -JavacCompiler=, -JavacCompilerOptions= and -obviVexBuild= arguments.
     */
    public static final String JAVAC_COMPILER 		  			 			= "obvivex.compiler.javac";
    public static final String JAVAC_COMPILER_OPTIONS 		  			= "obvivex.compiler.javac.options";
    public static final String OBVIVEX_BUILD 		  			 				= "obvivex.build";
    // Editor ToolTip
    public static final String EDITOR_TOOLTIP_PREFIX 			= "com.obvivex.plugins.editor.tooltip.";
    /**
     * Built from EDITOR_TOOLTIP_PREFIX, for example "com.obvivex.plugins.editor.tooltip.Font".
     */
    public static final String EDITOR_TOOLTIP_FONT 			= EDITOR_TOOLTIP_PREFIX + "Font";
    public static final String EDITOR_TOOLTIP_BACKGROUND 	= EDITOR_TOOLTIP_PREFIX + "Background";
    public static final String EDITOR_TOOLTIP_FOREGROUND 	= EDITOR_TOOLTIP_PREFIX + "Foreground";
    
	
	
    // Basic Syntax Coloring
    public static final String SYN_COL_SEQ_NUMBER_BKG 	   		= "obvivex.syntaxcoloring.sequencenumber.background";
    /**
     * Each background and foreground key in these two groups gets an RGB default through
     * PreferenceConverter at the end of initializeDefaultPreferences.
     */
    public static final String SYN_COL_SEQ_NUMBER_FRG 	   		= "obvivex.syntaxcoloring.sequencenumber.foreground";
    public static final String SYN_COL_IND_AREA_BKG 	   		= "obvivex.syntaxcoloring.indicatorarea.background";
    public static final String SYN_COL_IND_AREA_FRG 	   		= "obvivex.syntaxcoloring.indicatorarea.foreground";
    public static final String SYN_COL_IDEN_AREA_BKG 	   		= "obvivex.syntaxcoloring.identificationarea.background";
    public static final String SYN_COL_IDEN_AREA_FRG 	   		= "obvivex.syntaxcoloring.identificationarea.foreground";
    public static final String SYN_COL_AREA_A_BKG 		   		= "obvivex.syntaxcoloring.areaa.background";
    public static final String SYN_COL_AREA_A_FRG 		   		= "obvivex.syntaxcoloring.areaa.foreground";
    public static final String SYN_COL_AREA_B_BKG 		   		= "obvivex.syntaxcoloring.areab.background";
    public static final String SYN_COL_AREA_B_FRG 		   		= "obvivex.syntaxcoloring.areab.foreground";
    
    // Extended Syntax Coloring
    public static final String SYN_COL_COMMENTS_FRG 	   		= "obvivex.syntaxcoloring.comments.foreground";
    public static final String SYN_COL_KEYWORDS_FRG 	   		= "obvivex.syntaxcoloring.keywords.foreground";
    public static final String SYN_COL_STRINGS_FRG 	   			= "obvivex.syntaxcoloring.strings.foreground";
    public static final String SYN_COL_NUMBERS_FRG 	   			= "obvivex.syntaxcoloring.numbers.foreground";
    public static final String SYN_COL_STATEMENTS_FRG 	   		= "obvivex.syntaxcoloring.statements.foreground";
	public static final String SYN_COL_LEVEL_NUMBER_FRG 	    = "obvivex.syntaxcoloring.levelnumber.foreground";
    public static final String SYN_COL_FIG_CONST_FRG 	   		= "obvivex.syntaxcoloring.figurativeconst.foreground";
    public static final String SYN_COL_DBG_CURR_LINE_BKG 	 	= "obvivex.syntaxcoloring.debugcurrentline.background";
    public static final String SYN_COL_DBG_CURR_LINE_FRG	 	= "obvivex.syntaxcoloring.debugcurrentline.foreground";
    
    
    

    public static final String SYNTAX_HIGHLIGHTING_SETTINGS_ENABLED = "obvivex.syntaxhighlighting.enabled";
    public static final String SOURCE_FORMAT_SETTINGS_ENABLED = "obvivex.sourceformat.enabled";

    public static final String PROMPT_COMPILATION_RESULT = "obvivex.promptcompresult";

    public static final String TAB_WIDTH = "obvivex.tabwidth";
    public static final String TAB_INSERT_SPACES = "obvivex.insertspaces";
    /**
     * Holds a comma-separated list of tab stop columns as a single string. TERMINAL_TABS defaults
     * to an empty list.
     */
    public static final String ANSI_TABS = "obvivex.tabs.ansi";
    public static final String TERMINAL_TABS = "obvivex.tabs.terminal";

    public static final String SHOW_EXP_OPT = "obvivex.show.xopt";

    /**
     * Takes one of the int codes YES, NO or PROMPT and defaults to YES.
     */
    public static final String SWITCH_BACK_V_PERSP = "obvivex.switchback.ispersp";
    public static final String SOURCE_DIRECTORY = "obvivex.newproject.sourcedir";
    public static final String SCREEN_DIRECTORY = "obvivex.newproject.screendir";
    public static final String RESOURCES_DIRECTORY = "obvivex.newproject.resourcesdir";
    public static final String FD_DIRECTORY = "obvivex.newproject.fddir";
    public static final String LOGS_DIRECTORY = "obvivex.newproject.logsdir";
    public static final String ERRS_DIRECTORY = "obvivex.newproject.errsdir";
    public static final String DATA_DIRECTORY = "obvivex.newproject.datadir";
    public static final String LIST_DIRECTORY = "obvivex.newproject.listdir";
    public static final String COPY_DIRECTORY = "obvivex.newproject.copydir";
    public static final String OUTPUT_DIRECTORY = "obvivex.newproject.outdir";
    /**
     * Its default is multi-line text, one property per line.
     */
    public static final String OBVIVEX_PROPERTIES_FILE = "obvivex.newproject.ispropsfile";
    public static final String RUNTIME_SYSTEM_PROPERTIES = "obvivex.newproject.runtimesysprops";
    
    /**
     * These debugger view limits get int defaults, for example 256 for MAX_HEX_DUMP_LENGTH.
     */
    public static final String MAX_HEX_DUMP_LENGTH = "obvivex.debug.maxhexdumplength";
    public static final String HEX_DUMP_START_OFFSET = "obvivex.debug.hexdumpstartoffset";
    public static final String MAX_ARRAY_LENGTH = "obvivex.debug.maxarraylength";
    public static final String START_ARRAY_INDEX = "obvivex.debug.startarrayindex";
    public static final String MAX_TEXT_LENGTH = "obvivex.debug.maxtextlength";

    
    /*****************************************************************
     * Preferences node for this installation, keyed by the          *
     * directory that contains the plugin                            *
     *****************************************************************/

    private static final Preferences preferences;

    static {
    	// Takes the file path of the class's code source location and then its parent. If the
    	// classes are loaded from /opt/app/plugins/editor.jar, userDir is /opt/app/plugins.
    	File userDir = new File(ObvivexPreferenceInitializer.class.getProtectionDomain().getCodeSource().getLocation().getFile()).getParentFile();
    	// java.util.prefs separates node names with '/', so Windows backslashes are converted and
    	// each directory level becomes one nested node. node() creates the node and its ancestors
    	// if they are missing.
    	preferences = Preferences.userNodeForPackage(ObvivexPreferenceInitializer.class).node(userDir.getAbsolutePath().replace(File.separatorChar, '/'));
    }
    
    
    /*****************************************************************
     * Default preference value                                      *
     *****************************************************************/
    
    private static class DefOptions {
    	String mode;
    	/**
    	 * Each row is a {key suffix, default value} pair. The suffix is appended to
    	 * NEW_PROJECT_PREFIX + mode + ".".
    	 */
    	String[][] options;
		DefOptions(String mode, String[][] opts) {
			this.mode = mode;
			options = opts;
		}
		/**
		 * Concatenates the parent's rows first and then the new ones. For debugOptions that gives
		 * 7 + 2 = 9 rows. arraycopy copies row references, so both modes share the same inner
		 * arrays, and the pre-allocated inner arrays are replaced.
		 */
		DefOptions(String mode, DefOptions inherits, String[][] opts) {
			this.mode = mode;
			options = new String[inherits.options.length + opts.length][2];
			System.arraycopy(inherits.options, 0, options, 0, inherits.options.length);
			System.arraycopy(opts, 0, options, inherits.options.length, opts.length);
		}
    }
    /**
     * Flag-style options such as -sa carry the literal "___obvivex.option.true" as their value,
     * while the others carry a folder name or text.
     */
    private static final DefOptions releaseOptions = new DefOptions(
    		"Release",
    		new String[][] {
    				{ "-sp=",   	   "cpy" },
    				{ "-od=",          "output" },
    				{ "-lo=",          "list" },
    				{ "-eo=",          "errs" },
    				{ "-sa",           "___obvivex.option.true" },
    				{ "obvivex.prog.sysprops",  "-XX:ErrorFile=../logs/java_error%p.log" },
    				{ "obvivex.prog.workdir",	"output" }
    		});
    /**
     * Inherits every Release row. For example, "obvivex.newproject.Debug.-od=" also defaults to
     * "output", and -d and -dx are added on top.
     */
    private static final DefOptions debugOptions = new DefOptions(
    		"Debug",
    		releaseOptions,
    		new String[][] {
    				{ "-d",            "___obvivex.option.true" },
    				{ "-dx",           "___obvivex.option.true" },
    		});
    /**
     * Only modes listed here get defaults registered. The loop in initializeDefaultPreferences
     * follows this order.
     */
    private static final DefOptions[] defOptions = new DefOptions[] { releaseOptions, debugOptions }; 

    /*****************************************************************
     * Export and import keys                                        *
     *****************************************************************/

    public static final String IMPORT_SETTINGS_KEY = "iscobol.preferences.importsettings";
    public static final String EXPORT_SETTINGS_KEY = "iscobol.preferences.exportsettings";

    /**
     * Int codes stored for three-way settings. SWITCH_BACK_V_PERSP defaults to YES, which is 0.
     */
    public static final int YES = 0;
    public static final int NO = 1;
    public static final int PROMPT = 2; 

    /**
     * Returns the node built in the static block. That node is separate from the Eclipse
     * preference store used in initializeDefaultPreferences.
     */
    public static Preferences getPreferences() {
		return preferences;
	}

    /**
     * Initialize default preference values.
     */

     public void initializeDefaultPreferences() {

        // This is the same store that ObvivexPreferencePage.init assigns to the page, so the
        // defaults set here are what the page's Restore Defaults loads.
        IPreferenceStore store = ObvivexEditorPlugin.getDefault().getPreferenceStore();
        
        String args[] = ObvivexEditorPlugin.getDefault().getCommandLineArgs();
		// Once a key has been set, contains() returns true. A repeated argument therefore does not
		// overwrite the first, and a value persisted from an earlier run takes precedence over the
		// argument.
		for (int i = 0; i < args.length; i++) {
			// For "-JavacCompiler=/usr/bin/javac" the stored value is "/usr/bin/javac".
			// "-JavacCompilerOptions=..." does not match here, because the character after
			// "Compiler" is 'O' rather than '=', so the branch order does not matter.
			if (args[i].startsWith("-JavacCompiler=")) {
				if(!store.contains(ObvivexPreferenceInitializer.JAVAC_COMPILER))
				    store.setValue(ObvivexPreferenceInitializer.JAVAC_COMPILER, args[i].substring("-JavacCompiler=".length()));
			} else if (args[i].startsWith("-JavacCompilerOptions=")) {
				if(!store.contains(ObvivexPreferenceInitializer.JAVAC_COMPILER_OPTIONS))
				    store.setValue(ObvivexPreferenceInitializer.JAVAC_COMPILER_OPTIONS, args[i].substring("-JavacCompilerOptions=".length()));
			} else if (args[i].startsWith("-obviVexBuild=")) {
				if(!store.contains(ObvivexPreferenceInitializer.OBVIVEX_BUILD))
				    store.setValue(ObvivexPreferenceInitializer.OBVIVEX_BUILD, args[i].substring("-obviVexBuild=".length()));
			}
		}
        
        // Yields, for example, /home/user/vcremoteCompiler.xml on a system with '/' as the
        // separator.
        store.setDefault(REMOTECOMPILER_CONF_FILE, System.getProperty("user.home") + File.separator + "vcremoteCompiler.xml");

        store.setDefault(IS_FOLDING_ENABLED, true);
        store.setDefault(IS_RECONCILING_ENABLED, true);
        store.setDefault(OUTLINE_SORT_ENABLED, true);

        store.setDefault(PROMPT_COMPILATION_RESULT, true);
        
        // Editor Preference Page initial values
        store.setDefault(SYNTAX_HIGHLIGHTING_SETTINGS_ENABLED, true);
        // These int and boolean overloads of setDefault store the value typed, and readers must
        // use the matching getInt or getBoolean.
        store.setDefault(TAB_WIDTH, 2);
        store.setDefault(TAB_INSERT_SPACES, true);
    	// Seventeen ascending column positions, ending at 73.
    	store.setDefault(ANSI_TABS, "8,12,14,16,18,20,22,24,26,28,30,34,38,42,46,50,73");
    	store.setDefault(TERMINAL_TABS, "");
        
        store.setDefault(SHOW_AREA_DELIMITER_LINES, true);
        store.setDefault(SHOW_TOOLTIP_ON_MOUSE_HOVER, true);
        
        // Stores the int 0 and not a string, so readers compare it with YES, NO or PROMPT.
        store.setDefault(SWITCH_BACK_V_PERSP, YES);

        store.setDefault(SOURCE_DIRECTORY, "source");
        store.setDefault(COPY_DIRECTORY, "cpy");
        store.setDefault(OUTPUT_DIRECTORY, "output");
        store.setDefault(SCREEN_DIRECTORY, "screen");
        store.setDefault(RESOURCES_DIRECTORY, "resources");
        store.setDefault(FD_DIRECTORY, "fd");
        store.setDefault(LOGS_DIRECTORY, "logs");
        store.setDefault(ERRS_DIRECTORY, "errs");
        store.setDefault(LIST_DIRECTORY, "list");
        store.setDefault(DATA_DIRECTORY, "data");

        // This matches the "obvivex.prog.sysprops" entry in releaseOptions; both must be edited
        // together to stay consistent.
        store.setDefault(RUNTIME_SYSTEM_PROPERTIES,  "-XX:ErrorFile=../logs/java_error%p.log");
        // Two property lines joined by the platform line separator, with "\n" used if that system
        // property is missing.
        store.setDefault(OBVIVEX_PROPERTIES_FILE, "obvivex.file.prefix=../data" +
        		System.getProperty("line.separator", "\n") +
        		"obvivex.logfile=../logs/obviVex.log");
        
        // Must equal a mode name in defOptions so that the per-mode keys for the current mode have
        // defaults.
        store.setDefault(CURRENT_MODE, "Debug");
        
        // Together with the two index defaults below, these set the starting offsets and sizes of
        // the debugger's hex dump, array and text views.
        store.setDefault(MAX_HEX_DUMP_LENGTH, 256);
        store.setDefault(HEX_DUMP_START_OFFSET, 1);
        store.setDefault(MAX_ARRAY_LENGTH, 25);
        store.setDefault(START_ARRAY_INDEX, 1);
        store.setDefault(MAX_TEXT_LENGTH, 512);

        // Registers one default per mode and option under NEW_PROJECT_PREFIX + mode + "." +
        // option. For example "-od=" in Release becomes "obvivex.newproject.Release.-od=" with the
        // value "output".
        for (int i = 0; i < defOptions.length; i++) {
        	for (int j = 0; j < defOptions[i].options.length; j++) {
        		store.setDefault(NEW_PROJECT_PREFIX + defOptions[i].mode + "." + defOptions[i].options[j][0], defOptions[i].options[j][1]);
        	}
        }
        
        // PreferenceConverter saves the RGB as a string default, for example "176,180,185".
        PreferenceConverter.setDefault(store, AREA_DELIMITER_LINES_COLOR, new RGB(176, 180, 185));
        // Basic syntax coloring
        PreferenceConverter.setDefault(store, SYN_COL_SEQ_NUMBER_BKG , new RGB(255, 255, 213));
        PreferenceConverter.setDefault(store, SYN_COL_SEQ_NUMBER_FRG , new RGB(0, 0, 0));
        PreferenceConverter.setDefault(store, SYN_COL_IND_AREA_BKG , new RGB(255, 255, 255));
    	PreferenceConverter.setDefault(store, SYN_COL_IND_AREA_FRG , new RGB(0, 0, 0));
        PreferenceConverter.setDefault(store, SYN_COL_IDEN_AREA_BKG , new RGB(239, 239, 239));
        PreferenceConverter.setDefault(store, SYN_COL_IDEN_AREA_FRG , new RGB(0, 0, 0));
        PreferenceConverter.setDefault(store, SYN_COL_AREA_A_BKG , new RGB(192, 213, 214));
        PreferenceConverter.setDefault(store, SYN_COL_AREA_A_FRG , new RGB(0, 0, 0));
        PreferenceConverter.setDefault(store, SYN_COL_AREA_B_BKG , new RGB(210, 223, 211));
        PreferenceConverter.setDefault(store, SYN_COL_AREA_B_FRG , new RGB(0, 0, 0));

        // Extended Syntax Coloring
        PreferenceConverter.setDefault(store, SYN_COL_COMMENTS_FRG , new RGB(128, 128, 0));
        PreferenceConverter.setDefault(store, SYN_COL_KEYWORDS_FRG , new  RGB(0, 0, 255));
        PreferenceConverter.setDefault(store, SYN_COL_STRINGS_FRG , new  RGB(0 , 128, 0));
        PreferenceConverter.setDefault(store, SYN_COL_NUMBERS_FRG , new  RGB(204, 0, 0));
        PreferenceConverter.setDefault(store, SYN_COL_STATEMENTS_FRG , new  RGB(255, 0, 153));
    	PreferenceConverter.setDefault(store, SYN_COL_LEVEL_NUMBER_FRG , new  RGB(204, 0, 204));
        PreferenceConverter.setDefault(store, SYN_COL_FIG_CONST_FRG , new  RGB(204, 102, 0));
        PreferenceConverter.setDefault(store, SYN_COL_DBG_CURR_LINE_BKG , new  RGB(255, 255, 0));
        PreferenceConverter.setDefault(store, SYN_COL_DBG_CURR_LINE_FRG , new  RGB(0, 0, 0));
     }

}
