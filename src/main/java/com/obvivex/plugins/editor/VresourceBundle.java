/*
 * Holds the application's localized text: one ResourceBundle loaded when the class initializes,
 * plus a long set of String constants that name entries in it. Callers pass one of the constants
 * to getString to get the text for the default locale, or take the whole bundle from getBundle.
 * The constants are compile-time constants, so code that reads them gets the string inlined and
 * does not initialize this class. The bundle load, and any failure from it, happens on the first
 * call to getString or getBundle. Changing a key's value therefore means recompiling every class
 * that uses it.
 */
package com.obvivex.plugins.editor;

import java.util.ResourceBundle;

public class VresourceBundle {
	/**
	 * Assigned exactly once, in the static block below. ResourceBundle.getBundle either returns a
	 * bundle or throws, so once initialization succeeds this field is never null and both methods
	 * share the same instance.
	 */
	private static final ResourceBundle fgResourceBundle;

	static {
		// The bundle is loaded once, when the class initializes, from the base name "obviVex_IDE"
		// for the default locale. If no such bundle can be found, getBundle throws
		// MissingResourceException, which makes class initialization fail. After that, any use of
		// this class throws NoClassDefFoundError instead of retrying the load.
		fgResourceBundle = ResourceBundle.getBundle("obviVex_IDE");
	}

	/** Resource bundle keys */
	public static final String RECONCILER_FIXEDOPTS = "obvivex.reconciler.fixedopts";
	/**
	 * Like RECONCILER_FIXEDOPTS, this key uses dotted segments rather than the underscore style of
	 * most keys below. The bundle entry must use exactly this dotted form.
	 */
	public static final String V_LIBRARIES = "obvivex.libraries";

	/**
	 * These four keys end in ".name" and contain no underscores, a different pattern from the
	 * message and label keys. An entry spelled with underscores would not be found by getString.
	 */
	public static final String UNDO_ACTION_NAME = "undoactioncontr.name";
	public static final String UNDO_TYPING_ACTION_NAME = "undotypingactioncontr.name";
	public static final String REDO_ACTION_NAME = "redoactioncontr.name";
	public static final String REDO_TYPING_ACTION_NAME = "redotypingactioncontr.name";

	/**
	 * Keys ending in "_msg" name message texts. getString returns the stored text as it is, so
	 * this class fills in no placeholders that the text may contain.
	 */
	public static final String FAILED_RC_MSG = "failed_rc_msg";

	public static final String RENAME_HELP_MSG = "rename_help_msg";
	public static final String JAVAC_COMP_PREF_MSG = "javac_comp_pref_msg";
	public static final String COMPILING_MSG = "compiling_msg";
	/**
	 * The constant name splits the words, but the key is "systemprop_msg" with no underscore
	 * between them. Lookups go by the key string, so the bundle entry must be spelled that way.
	 */
	public static final String SYSTEM_PROP_MSG = "systemprop_msg";
	public static final String MUST_BE_SPEC_MSG = "must_be_spec_msg";
	public static final String NOT_FOUND_MSG = "not_found_msg";

	public static final String CONFIGURE_CP_MSG = "configure_cp_msg";
	public static final String CONFIGURE_RC_MSG = "configure_rc_msg";
	
	/**
	 * A key missing from the bundle is not caught at compile time. It fails only when getString is
	 * called with it, which then throws MissingResourceException.
	 */
	public static final String DEBUG_ALREADY_START_MSG = "debug_already_start_msg";
	public static final String DEBUG_INFO_NOT_FOUND_MSG = "debug_info_not_found_msg";	
	public static final String MUST_BE_SET_MSG = "must_be_set_msg";
	public static final String RUN_PROG_MSG = "run_prog_msg";
	public static final String SET_ENVVARS_MSG = "set_envvars_msg";
	public static final String HAS_BEEN_MOD_MSG = "has_been_mod_msg";
	public static final String CONN_REFUSED_MSG = "conn_refused_msg";
	public static final String OP_NOT_SUPPORTED_MSG = "op_not_supported_msg";
	public static final String INTERNAL_ERROR_MSG = "internal_error_msg";
	public static final String CHANGE_VAR_MSG = "change_var_msg";
	public static final String DATA_ITEM_NOT_FOUND_MSG = "data_item_not_found_msg";
	public static final String INCOMP_OPT_MSG = "incomp_opt_msg";
	
	public static final String CLASS_NOT_IMPL_MSG = "class_not_impl_msg";  
	public static final String CLASS_NOT_EXIST_MSG = "class_not_exist_msg";
	public static final String FOLDER_NOT_EXIST_MSG = "folder_not_exist_msg";
	public static final String PROGRAM_NOT_EXIST_MSG = "program_not_exist_msg";
	public static final String NOT_INTERFACE_MSG = "not_interface_msg";
	public static final String CLASS_NOT_FOUND_MSG = "class_not_found_msg";
	public static final String INVALID_SOURCEFILE_MSG = "invalid_sourcefile_msg";
	public static final String MISSING_PROJECT_MSG = "missing_project_msg";
	public static final String OVERWRITE_VAR_MSG = "overwrite_var_msg";
	public static final String NOT_A_PROGRAM_MSG = "not_a_program_msg";
	
	public static final String BUILD_PROJECT_MSG = "build_project_msg";
	public static final String FAILED_PREPROC_MSG = "failed_preproc_msg";
	public static final String CANNOT_READ_MSG = "cannot_read_msg";
	public static final String DEFAULT_CONF_MSG = "default_conf_msg";
	
	/**
	 * FILE_NOT_IN_SRC_FLD_MSG and FILE_NOT_IN_SRC_FLD_EXT_MSG are distinct keys. getString matches
	 * keys as exact strings, so a shared prefix creates no link between the two entries.
	 */
	public static final String CLEAR_ALL_MSG = "clear_all_msg";
	public static final String INVALID_VALUE_MSG = "invalid_value_msg";
	public static final String FILE_NOT_IN_SRC_FLD_MSG = "file_not_in_src_fld_msg";
	public static final String FILE_NOT_IN_SCREEN_FLD_MSG = "file_not_in_screen_fld_msg";
	public static final String FILE_MUST_HAVE_ISP_EXT_MSG = "file_must_have_isp_ext_msg";
	public static final String FILE_NOT_IN_SRC_FLD_EXT_MSG = "file_not_in_src_fld_ext_msg";
	public static final String CANNOT_COMPILED_MSG = "cannot_compiled_msg";  
	public static final String COMPILED_CORRECTLY_MSG = "compiled_correctly_msg";
	
	public static final String DONT_SHOW_MSG = "dont_show_msg";
	public static final String EXAMPLE_NOT_FOUND_MSG = "example_not_found_msg";
	
	
	public static final String ALREADY_EXISTS_MSG = "already_exists_msg";
	public static final String NO_PROJECTS_MSG = "no_projects_msg";
	public static final String SELECT_PARENT_PRJ_MSG = "select_parent_prj_msg";
	public static final String NOT_EXIST_MSG = "not_exist_msg";
	
	public static final String CHECK_COMP_OPT_MSG = "check_comp_opt_msg";
	public static final String NO_VAR_FOUND_MSG = "no_var_found_msg";
	public static final String SELECT_THREAD_MSG = "select_thread_msg";
	public static final String COPY_ERR_MSG = "copy_err_msg";
	public static final String OPERATION_UNAVAILABLE_MSG = "operation_unavailable_msg";
	/**
	 * OPERATION_UNAVAILABLE_MSG and this constant are two independent entries. The trailing 2 is
	 * part of the key text, not an index that getString interprets.
	 */
	public static final String OPERATION_UNAVAILABLE2_MSG = "operation_unavailable2_msg";
	public static final String LICENSE_MISSING_MSG = "license_missing_msg";
	public static final String CONFL_OPT_MSG = "confl_opt_msg";
	public static final String TRANSLATED_RESERVED_MSG = "translated_reserved_msg";
	public static final String LINE_NO_INVALID_VALUE_MSG = "line_no_invalid_value_msg";
	public static final String NO_VERB_AT_LINE_MSG = "no_verb_at_line_msg";
	
	public static final String SET_FILENAME_MSG = "set_filename_msg";
	public static final String VAR_COULD_NOT_BE_ACCESS_MSG = "var_could_not_be_access_msg";
	public static final String VAR_UNKNOWN_MSG = "var_unknown_msg";
	public static final String VAR_AMBIGUOUS_MSG = "var_ambiguous_msg";
	public static final String VAR_UNAVAILABLE_MSG = "var_unavailable_msg";
	
	/**
	 * Keys ending in "_lbl" name label texts. In several constants of this group the key differs
	 * from the constant name, so the key string, not the name, is what must appear in the bundle.
	 */
	public static final String SHOW_TOOLTIP_MH_LBL = "show_tooltip_mh_lbl";
	public static final String SHOW_H_RULER_LBL = "show_h_ruler_lbl";
	public static final String USE_RC_LBL = "use_rc_lbl";
	public static final String BROWSE_LBL = "browse_lbl";
	public static final String CLEAR_LBL = "clear_lbl";
	public static final String OBVIVEX_LIBRARY_LBL = "obvivex_library_lbl";
	public static final String CLASSPATH_LBL = "classpath_lbl";
	public static final String PROJECT_LBL = "project_lbl";
	public static final String PROGNAME_LBL = "progname_lbl";
	public static final String SYSTEM_PROP_LBL = "system_prop_lbl";
	public static final String ARGUMENTS_LBL = "arguments_lbl";
	public static final String WORKDIR_LBL = "workdir_lbl";
	public static final String VARNAME_LBL = "varname_lbl";
	public static final String PROPNAME_LBL = "propname_lbl";
	public static final String VALUE_LBL = "value_lbl";
	public static final String AS_HEX_LBL = "as_hex_lbl";
	public static final String SET_AT_LINE_LBL = "set_at_line_lbl";
	public static final String FILENAME_LBL = "filename_lbl";
	public static final String ENABLED_LBL = "enabled_lbl";
	public static final String AS_TREE_LBL = "as_tree_lbl";
	public static final String SET_VALUE_LBL = "set_value_lbl";
	public static final String SET_HEX_VALUE_LBL = "set_hex_value_lbl";
	public static final String NEW_FOLDER_LBL = "new_folder_lbl";
	public static final String ENVNAME_LBL = "envname_lbl";
	public static final String HEXADECIMAL_LBL = "hexadecimal_lbl";
	public static final String NOTIFY_WHEN_LBL = "notify_when_lbl";
	public static final String TRACE_LEVEL_LBL = "trace_level_lbl";
	public static final String LOG_FILE_LBL = "log_file_lbl";
	/**
	 * JAR_AND_CLASS_LBL maps to "jar_class_lbl", without the "and" that its name contains.
	 */
	public static final String JAR_AND_CLASS_LBL = "jar_class_lbl";
	public static final String ADD_JAR_LBL = "add_jar_lbl";
	public static final String ADD_JARS_LBL = "add_jars_lbl";
	public static final String ADD_CLASS_FLD_LBL = "add_class_fld_lbl";
	public static final String REMOVE_LBL = "remove_lbl";
	public static final String NEW_LBL = "new_lbl";
	public static final String EDIT_LBL = "edit_lbl";
	public static final String COMP_OPT_LBL = "comp_opt_lbl";
	public static final String SRC_DIR_LBL = "src_dir_lbl";
	public static final String CPY_DIR_LBL = "cpy_dir_lbl";
	public static final String OUT_DIR_LBL = "out_dir_lbl";
	public static final String RES_DIR_LBL = "res_dir_lbl";
	public static final String SCREEN_DIR_LBL = "screen_dir_lbl";
	public static final String FD_DIR_LBL = "fd_dir_lbl";
	public static final String LOGS_DIR_LBL = "logs_dir_lbl";
	public static final String DATA_DIR_LBL = "data_dir_lbl";
	public static final String ERRS_DIR_LBL = "errs_dir_lbl";
	public static final String LIST_DIR_LBL = "list_dir_lbl";
	public static final String RUN_SYS_PROPS_LBL = "run_sys_props_lbl";
	
	public static final String USE_SPEC_OPT_LBL = "use_spec_opt_lbl";
	public static final String CURR_OPT_LBL = "curr_opt_lbl";
	
	public static final String EN_FOLDING_LBL = "en_folding_lbl";
	/**
	 * EN_RECONCIL_LBL maps to "en_reconc_lbl", and DEBUG_CURR_LINE_LBL further down maps to
	 * "dbg_curr_line_lbl". Keep the bundle in step with these shortened keys rather than with the
	 * names.
	 */
	public static final String EN_RECONCIL_LBL = "en_reconc_lbl";
	public static final String CLASSNAME_LBL = "classname_lbl";
	public static final String SUPERCLASS_LBL = "superclass_lbl";
	public static final String INTERFACES_LBL = "interfaces_lbl";
	public static final String ADD_LBL = "add_lbl";
	public static final String WHICH_METH_STUBS_LBL = "which_meth_stubs_lbl";
	public static final String SUPER_CONSTR_LBL = "super_constr_lbl";
	public static final String INHERIT_ABSTR_METH_LBL = "inherit_abstr_meth_lbl";
	public static final String GENERAL_SETTINGS_LBL = "general_settings_lbl";
	public static final String JAVA_COMPILER_LBL = "java_compiler_lbl";
	public static final String JAVA_COMP_OPT_LBL = "java_comp_opt_lbl";
	public static final String DEFAULT_BUILD_LBL = "default_build_lbl";
	public static final String ELEMENT_LBL = "element_lbl";
	public static final String SRC_FORMAT_LBL = "src_format_lbl";
	public static final String SYNTAX_HIGH_LBL = "syntax_high_lbl";
	public static final String SRC_FORMAT_EN_LBL = "src_format_en_lbl";
	public static final String SYNTAX_HIGH_EN_LBL = "syntax_high_en_lbl";
	public static final String COMMENTS_LBL = "comments_lbl";
	public static final String KEYWORDS_LBL = "keywords_lbl";
	public static final String STR_CONST_LBL = "str_const_lbl";
	public static final String NUM_CONST_LBL = "num_const_lbl";
	public static final String STATEMENTS_LBL = "statements_lbl";
	public static final String LEVEL_NUMBERS_LBL = "level_numbers_lbl";
	public static final String FIG_CONST_LBL = "fig_const_lbl";
	public static final String DEBUG_CURR_LINE_LBL = "dbg_curr_line_lbl";
	public static final String FOREGROUND_LBL = "foreground_lbl";
	public static final String BACKGROUND_LBL = "background_lbl";
	
	public static final String RUN_LBL = "run_lbl";
	public static final String ENVIRONMENT_LBL = "environment_lbl";
	public static final String ENV_TO_SET_LBL = "env_to_set_lbl";
	public static final String APPEND_ENV_LBL = "append_env_lbl";
	public static final String REPLACE_ENV_LBL = "replace_env_lbl";
	public static final String USE_EXT_PP_LBL = "use_ext_pp_lbl";
	
	public static final String CONFIGURE_LBL = "configure_lbl";
	public static final String PROGRAM_LBL = "program_lbl";
	public static final String INSTALLED_PP_LBL = "installed_pp_lbl";
	
	public static final String SET_LBL = "set_lbl";
	
	public static final String PORT_LBL = "port_lbl";
	public static final String HOST_LBL = "host_lbl";
	public static final String DEBUG_CODE_PREF_LBL = "debug_code_pref_lbl";
	public static final String CONNECT_LBL = "connect_lbl";
	
	/**
	 * These example keys differ only in their last platform segment. Each one needs its own bundle
	 * entry, because getString never falls back from one key to another.
	 */
	public static final String EG_JAVAC_COMPILER_WIN32_LBL = "eg_javac_compiler_win32_lbl";
	public static final String EG_JAVAC_COMPILER_LINUX_LBL = "eg_javac_compiler_linux_lbl";
	/**
	 * These two constants carry "ISCOBOL" in their names, but their keys use "obvivex". Any bundle
	 * entry must match the key string, not the constant name.
	 */
	public static final String EG_ISCOBOL_BUILD_WIN32_LBL = "eg_obvivex_build_win32_lbl";
	public static final String EG_ISCOBOL_BUILD_LINUX_LBL = "eg_obvivex_build_linux_lbl";
	public static final String RENAME_LBL = "rename_lbl";
	public static final String OVERWRITE_LBL = "overwrite_lbl";
	public static final String CANCEL_LBL = "cancel_lbl";
	public static final String SELECT_FROM_LBL = "select_from_lbl";
	public static final String SELECT_FOLDER_LBL = "select_folder_lbl";
	public static final String TAB_WIDTH_LBL = "tab_width_lbl";
	public static final String INSERT_SPACES_LBL = "insert_spaces_lbl";
	public static final String SEL_PROPFILE_LBL = "sel_propfile_lbl";
	public static final String SEL_SRC_PRJ_LBL = "sel_src_prj_lbl";
	public static final String SEL_DST_PRJ_LBL = "sel_dst_prj_lbl";
	public static final String PROPFILE_LBL = "propfile_lbl";
	public static final String PROMPT_COMP_RESULT_LBL = "prompt_comp_result_lbl";
	public static final String FROM_DIR_LBL = "from_dir_lbl";
	
	public static final String REMOVE_ALL_LBL = "remove_all_lbl";
	
	/**
	 * "_lnk" is the only suffix of its kind here. The key is looked up like any other, with no
	 * special handling in this class.
	 */
	public static final String TEXT_EDITOR_LNK= "text_editor_lnk";
	
	/**
	 * Keys ending in "_title" name title texts, both in this group and in the next one.
	 */
	public static final String ACCEPT_VAR_TITLE = "accept_var_title";
	public static final String DISPLAY_VAR_TITLE = "display_var_title";
	public static final String DISPLAY_ENV_VAR_TITLE = "display_env_var_title";
	public static final String BPS_TITLE = "bps_title";
	public static final String MONS_TITLE = "mons_title";
	public static final String SET_MON_TITLE = "set_mon_title";
	public static final String SET_BP_TITLE = "set_bp_title";
	public static final String START_TR_TITLE = "start_tr_title";
	
	public static final String CLASS_PATH_TITLE = "class_path_title";
	public static final String SELECT_FLD_TITLE = "select_fld_title";
	public static final String NEW_CLASS_TITLE = "new_class_title";
	public static final String NEW_COPY_TITLE = "new_copy_title";
	public static final String NEW_EXAMPLE_TITLE = "new_example_title";
	public static final String NEW_PROGRAM_TITLE = "new_program_title";
	public static final String NEW_PROJECT_TITLE = "new_project_title";
	public static final String PROJECT_REF_TITLE = "project_ref_title";
	public static final String NEW_ENVVAR_TITLE = "new_envvar_title";
	public static final String EDIT_ENVVAR_TITLE = "edit_envvar_title";
	public static final String PP_CONFIG_TITLE = "pp_config_title";
	/**
	 * QUICK_WATCH_TITLE maps to "quickwatch_title", with no underscore between the two words its
	 * name separates.
	 */
	public static final String QUICK_WATCH_TITLE = "quickwatch_title";	
	public static final String NEW_LINKED_FILES_TITLE= "new_linked_files_title";
	public static final String NEW_LINKED_FILES2_TITLE= "new_linked_files2_title";
	public static final String SELECT_SRC_FILE_TITLE = "select_src_file_title";
	public static final String RC_CONFIG_TITLE = "rc_config_title";
	
	public static final String CLOSE_LBL = "close_lbl";
	public static final String DISPLAY_VAR_AS_HEX_LBL = "display_var_as_hex_lbl";
	public static final String REFRESH_LBL = "refresh_lbl";
	public static final String ADD_MONITOR_LBL = "add_monitor_lbl";
	public static final String MODIFY_VALUE_LBL = "modify_value_lbl";
	
	public static final String SELECT_DEST_FOLDER_LBL = "select_dest_folder_lbl";
	public static final String SELECT_TYPES_LBL = "select_types_lbl";
	public static final String FILTER_TYPES_DESC_LBL = "filter_types_desc_lbl";
	public static final String FILTER_TYPES_LBL = "filter_types_lbl";
	public static final String SELECT_ALL_LBL = "select_all_lbl";
	public static final String DESELECT_ALL_LBL = "deselect_all_lbl";
	public static final String OTHER_EXT_DESC_LBL = "other_ext_desc_lbl";
	public static final String OTHER_EXT_LBL = "other_ext_lbl";
	
	/**
	 * Keys ending in "_desc" name description texts.
	 */
	public static final String NEW_CLASS_DESC = "new_class_desc";
	public static final String NEW_COPY_DESC = "new_copy_desc";
	public static final String NEW_EXAMPLE_DESC = "new_example_desc";
	public static final String NEW_PROGRAM_DESC = "new_program_desc";
	public static final String NEW_PROJECT_DESC = "new_project_desc";
	/**
	 * PROJECT_REF__DESC has a double underscore in its name but only one in its key
	 * "project_ref_desc". Code that refers to it must use the constant name exactly as written.
	 */
	public static final String PROJECT_REF__DESC = "project_ref_desc";
	/**
	 * SELECT_FLD_DESC maps to "select_folder_desc", spelling out the word its name shortens.
	 * SELECT_FLD_TITLE, by contrast, maps to "select_fld_title".
	 */
	public static final String SELECT_FLD_DESC = "select_folder_desc";
	
	/**
	 * These two keys end in "_cat_name", while their constant names say CATEGORY_NAME. The bundle
	 * must contain the key strings.
	 */
	public static final String BP_CATEGORY_NAME = "bp_cat_name";
	public static final String MON_CATEGORY_NAME = "mon_cat_name";

	/**
	 * Each prefix ends with a dot and is not a complete entry by itself. A full key is formed by
	 * appending text after the dot, and calling getString with the bare prefix would look up a key
	 * that ends in the dot. The spelling "codeCompletition." must be matched exactly by the bundle
	 * entries built from it.
	 */
	public static final String CODE_COMPL_PREFIX = "codeCompletition.";
	public static final String COMPILE_PREFIX = "compileAction.";
	/**
	 * STEPOUTPRG_PREFIX and STEP_OUT_PROG_PREFIX below hold the same string
	 * "stepOutProgramAction.", so keys built from either one resolve to the same bundle entries.
	 */
	public static final String STEPOUTPRG_PREFIX = "stepOutProgramAction.";
	public static final String STEPTO_PREFIX = "stepToAction.";
	public static final String AUTOSTEP_PREFIX = "autoStepAction.";
	public static final String DISPLAY_PREFIX = "displayAction.";
	public static final String DISPLAY_EDITOR_PREFIX = "displayEditorAction.";
	public static final String SET_VAR_MON_PREFIX = "setVarMonAction.";
	public static final String REMOVEALL_MON_PREFIX = "removeAllMonitorsAction.";
	public static final String SHOW_VAR_AS_HEX_PREFIX = "showVarHexAction.";
	public static final String NEW_BP_PREFIX = "newBreakpointAction.";
	public static final String SORT_PREFIX = "sortAction.";
	public static final String NEW_MON_PREFIX = "newMonitorAction.";
	public static final String TRACE_PREFIX = "traceAction.";
	public static final String SWITCH_TH_PREFIX = "switchThreadAction.";
	public static final String DISP_ON_SEL_LINE_PREFIX = "displayVarsOnSelLineAction.";
	public static final String OPEN_COPY_PREFIX = "openCopyAction.";
	public static final String FOLDING_PREFIX = "enableFoldingAction.";
	public static final String RECONCILING_PREFIX = "enableReconcilingAction.";
	public static final String EXP_TABS_2_SPACES_PREFIX = "expandTabsToSpacesAction.";
	/**
	 * UNDO_PREFIX and REDO_PREFIX are prefixes to be extended, unlike UNDO_ACTION_NAME and
	 * REDO_ACTION_NAME above, which are complete keys.
	 */
	public static final String UNDO_PREFIX = "undoAction.";
	public static final String REDO_PREFIX = "redoAction.";
	public static final String CONTINUE_PREFIX = "continueAction.";
	public static final String STEP_INTO_PREFIX = "stepIntoAction.";
	public static final String STEP_OVER_PREFIX = "stepOverAction.";
	public static final String STEP_OUT_PAR_PREFIX = "stepOutParagraphAction.";
	public static final String STEP_OUT_PROG_PREFIX = "stepOutProgramAction.";
	public static final String JUMP_SEL_LINE_PREFIX = "jumpToSelLineAction.";
	public static final String RUN_TO_LINE_PREFIX = "runToLineAction.";
	public static final String TOGGLE_BREAKPOINT_PREFIX = "toggleBreakpointAction.";
	public static final String TOGGLE_WATCHPOINT_PREFIX = "toggleWatchpointAction.";
	public static final String QUICK_WATCH_PREFIX = "quickWatchAction.";
	public static final String OPEN_DECL_PREFIX = "openDeclarationAction.";

    /**
     * Looks up key in the bundle loaded at class initialization, searching the default-locale
     * bundle and then its parent chain. A null key throws NullPointerException, a key found in no
     * bundle throws MissingResourceException, and a value that is not a String throws
     * ClassCastException. Nothing is cached or defaulted here. The first call also triggers class
     * initialization, so a missing bundle first shows up here as ExceptionInInitializerError.
     */
    public static String getString(String key) {
		return fgResourceBundle.getString(key);
	}
	
	/**
	 * Returns the shared instance loaded at class initialization, not a fresh lookup. Callers that
	 * use it directly see the same entries and locale as getString.
	 */
	public static ResourceBundle getBundle(){
		return fgResourceBundle;
	}

}
