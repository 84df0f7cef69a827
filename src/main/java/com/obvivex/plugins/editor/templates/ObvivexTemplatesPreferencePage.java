/*
 * Preference page for editing the plugin's code templates, backed by the plugin's preference
 * store, template store and context type registry, with the formatter option hidden.
 */
package com.obvivex.plugins.editor.templates;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;

import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.texteditor.templates.TemplatePreferencePage;

public class ObvivexTemplatesPreferencePage extends TemplatePreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Constructor for ObvivexTemplatesPreferencePage.
	 */
	public ObvivexTemplatesPreferencePage() {
		// All three come from the plugin's single default instance, so template edits here land in
		// the same stores the rest of the plugin reads.
		ObvivexEditorPlugin plugin = ObvivexEditorPlugin.getDefault();
		setPreferenceStore(plugin.getPreferenceStore());
		setTemplateStore(plugin.getTemplateStore());
		setContextTypeRegistry(plugin.getContextTypeRegistry());
	}

	/*
	 * @see org.eclipse.ui.texteditor.templates.TemplatePreferencePage#isShowFormatterSetting()
	 */
	protected boolean isShowFormatterSetting() {
		return false;
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferencePage#performOk()
	 */
	public boolean performOk() {
		boolean ok = super.performOk();
		// Preferences are saved even when the superclass reports failure, and its result is still
		// what is returned.
		ObvivexEditorPlugin.getDefault().savePluginPreferences();
		return ok;
	}

}
