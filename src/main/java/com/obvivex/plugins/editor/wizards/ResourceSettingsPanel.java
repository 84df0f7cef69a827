/*
 * Edits per-mode compiler and runtime settings for a workspace resource, for a project being
 * created, or for a preference store, and writes them back on request. The panel stacks one
 * ModeFieldsGroup per setting mode, plus a merged "All" group, in a StackLayout, and the mode
 * combo chooses which group is on top. Each group reads its starting values through getProperty or
 * getPropertyFromStore and records them as init values, so setOptionsAsPersistent writes only what
 * changed. checkControl mirrors edits between the "All" group and the single-mode groups. optMap
 * and the current-options text keep a one-line view of the selected compiler options in step with
 * the option checkboxes.
 */
package com.obvivex.plugins.editor.wizards;

import com.iscobol.compiler.OptionList;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.dialogs.ClasspathGroup;
import com.obvivex.plugins.editor.dialogs.EnvironmentGroup;
import com.obvivex.plugins.editor.dialogs.ExternalPreProcessorConfigurationDialog;
import com.obvivex.plugins.editor.dialogs.RemoteCompilerConfigurationDialog;
import com.obvivex.plugins.editor.dialogs.RunGroup;
import com.obvivex.plugins.editor.dialogs.SetCurrentModeDialog;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.obvivex.plugins.editor.util.SettingMode;
import com.veryant.commons.editor.dialogs.FolderSelectionDialog;
import com.veryant.commons.editor.dialogs.FolderSelectionTypeDialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The constructor builds everything at once: the header row, the mode combo, the "All" group and
 * one group per mode. Afterwards the outer code calls validate, restoreProjectDefaults or
 * setOptionsAsPersistent. When a preference store is given, it takes priority over any resource
 * for both reads and writes, and the mode list comes from the in-memory newProjectSettingModes.
 */
public class ResourceSettingsPanel
  extends Composite
  implements PropertyChangeListener
{
  public static final int DEFAULT_WIDTH_HINT = 800;
  
  /**
   * Holds the widgets, init values and pending values for one setting mode. createControl must run
   * before any other method, because it sets mode, builds the widgets and registers the group on
   * modeComposite under its mode name. In the "All" group, getProperty merges the values of every
   * other mode, and checkControl pushes edits out to the single-mode groups.
   */
  private class ModeFieldsGroup
  {
    /**
     * Starts by mapping each source format option key to itself. addOption then replaces each
     * value with the checkbox Button for that key, and createControl and the format selection
     * listener cast the values to Button.
     */
    HashMap sourceFormatKeys = new HashMap();
    Composite composite;
    CTabFolder mainTab;
    Button showExpBtn;
    /**
     * Index i is the position of an option among the non-excluded keys in OptionList's
     * enumeration, so the same index names the same option in every group. Slots of options whose
     * tab is not built, such as the X tab while hidden, stay null.
     */
    Button[] optChecks;
    Text ppProgramTxt;
    Button useExtPPChk;
    Button configExtPPBtn;
    Label currOptLbl;
    Text currOptTxt;
    Button useRemoteCompilerChk;
    Button configRemoteCompilerBtn;
    Text remoteCompilerTxt;
    ModifyListener currOptTxtModList;
    /**
     * True while the typed option line is being parsed, so that updateOptTxt does not rewrite the
     * text the user is typing.
     */
    boolean modifyingCurrOptTxt;
    /**
     * The InitValue fields keep the values loaded in createControl. setOptionsAsPersistent
     * compares the current state against them and writes only the differences.
     */
    boolean useExtPPInitValue;
    boolean useRemoteCompilerInitValue;
    String ppProgramInitValue = "";
    String ppEnvInitValue = "";
    String rcHostInitValue;
    String rcPortInitValue;
    String rcPPListInitValue;
    boolean rcGenClassInitValue;
    boolean rcGenErrorInitValue;
    boolean rcGenListingInitValue;
    /**
     * Current remote compiler settings as last accepted in the configuration dialog. Only host and
     * port are visible, joined in remoteCompilerTxt.
     */
    String rcHost;
    String rcPort;
    String rcPPList;
    boolean rcGenClass;
    boolean rcGenError;
    boolean rcGenListing;
    CTabFolder compOptTabPane;
    RunGroup runGroup = new RunGroup();
    ClasspathGroup classpathGroup = new ClasspathGroup();
    EnvironmentGroup environmentGroup = new EnvironmentGroup();
    /**
     * Option key to value text for every selected option, for example "-sp=" to "src" or a flag to
     * "". updateOptTxt builds currOptTxt from it, so the order of options on that line follows
     * HashMap iteration.
     */
    HashMap optMap = new HashMap();
    /**
     * Name of the mode this group edits. "All" switches getProperty, getPropertyFromStore and
     * checkControl to their merged behaviour.
     */
    String mode;
    /**
     * Preprocessor environment text as returned by the configuration dialog. It is kept only in
     * this field and never shown in a widget.
     */
    String ppEnv = "";
    
    ModeFieldsGroup()
    {
      // The values are placeholders until addOption stores the real checkbox for each key.
      for (int i = 0; i < PluginUtilities.SOURCE_FORMAT_OPTIONS.length; i++) {
        this.sourceFormatKeys.put(PluginUtilities.SOURCE_FORMAT_OPTIONS[i], PluginUtilities.SOURCE_FORMAT_OPTIONS[i]);
      }
    }
    
    /**
     * Greys out the tab folder, the preprocessor and remote compiler rows, the option line and the
     * option widgets.
     */
    void disableAll()
    {
      this.mainTab.setEnabled(false);
      

      this.useExtPPChk.setEnabled(false);
      this.ppProgramTxt.setEnabled(false);
      this.configExtPPBtn.setEnabled(false);
      

      this.useRemoteCompilerChk.setEnabled(false);
      this.remoteCompilerTxt.setEnabled(false);
      this.configRemoteCompilerBtn.setEnabled(false);
      

      this.currOptTxt.setEnabled(false);
      this.currOptLbl.setEnabled(false);
      this.compOptTabPane.setEnabled(false);
      this.showExpBtn.setEnabled(false);
      String key;
      PropGroup pgrp = (PropGroup)this.optChecks[0].getData();
      // The prefix is the first two characters of the first option's key, for example "-c" from
      // "-cv". The loop disables options in order and stops at the first key that does not start
      // with that prefix.
      key = pgrp.key.substring(0, 2);
      for (int i = 0; i < this.optChecks.length; i++)
      {
        pgrp = (PropGroup)this.optChecks[i].getData();
        if (!pgrp.key.startsWith(key))
        {
          break;
        }
        else
        {
          if (pgrp.text != null) {
            pgrp.text.setEnabled(false);
          }
          if (pgrp.browse != null) {
            pgrp.browse.setEnabled(false);
          }
          if (pgrp.clear != null) {
            pgrp.clear.setEnabled(false);
          }
          this.optChecks[i].setEnabled(false);
        }
      }
    }
    
    boolean isAll()
    {
      return this.mode.equals("All");
    }
    
    /**
     * Reads the stored variable count, then one property per index. If the count is missing or not
     * a number, parseInt throws and the list comes back empty. In "All" mode a count that differs
     * between modes reads as null, which gives 0. A single entry that differs between modes is
     * added as null.
     */
    java.util.List getEnvVars(IResource r)
    {
      int envvarCount = 0;
      try
      {
        envvarCount = Integer.parseInt(getProperty(r, "obvivex.prog.envvarcount", true));
      }
      catch (Exception localException) {}
      LinkedList environmentVariables = new LinkedList();
      for (int i = 0; i < envvarCount; i++)
      {
        String key = "obvivex.prog.envvars" + i;
        String val = getProperty(r, key, true);
        environmentVariables.add(val);
      }
      return environmentVariables;
    }
    
    /**
     * Same layout as getEnvVars, read from a preference store. Default chooses the store's default
     * values instead of its current values.
     */
    java.util.List getEnvVarsFromStore(IPreferenceStore store, boolean Default)
    {
      int envvarCount = 0;
      try
      {
        envvarCount = Integer.parseInt(getPropertyFromStore("obvivex.prog.envvarcount", Default, store));
      }
      catch (Exception localException) {}
      LinkedList environmentVariables = new LinkedList();
      for (int i = 0; i < envvarCount; i++)
      {
        String key = "obvivex.prog.envvars" + i;
        String val = getPropertyFromStore(key, Default, store);
        environmentVariables.add(val);
      }
      return environmentVariables;
    }
    
    /**
     * Stores the list as a count key plus indexed keys. When the old count is larger, entries from
     * newSize-1 up to oldSize-1 are cleared first, then the new entries are rewritten. Example:
     * old 5, new 2 clears indices 1 to 4, then writes 0 and 1. A null list writes null for the
     * count.
     */
    void setEnvVars(java.util.List list, IResource r)
    {
      int oldSize = 0;
      try
      {
        // The old count is read with project fallback, so a resource without its own count uses
        // the project's count.
        oldSize = Integer.parseInt(getProperty(r, "obvivex.prog.envvarcount", true));
      }
      catch (Exception localException) {}
      int newSize = list != null ? list.size() : 0;
      if (oldSize > newSize) {
        for (int i = newSize - 1; i < oldSize; i++) {
          ResourceSettingsPanel.setProperty(r, this.mode, "obvivex.prog.envvars" + i, null, ResourceSettingsPanel.this.store);
        }
      }
      if (list != null)
      {
        ResourceSettingsPanel.setProperty(r, this.mode, "obvivex.prog.envvarcount", list.size() + "", ResourceSettingsPanel.this.store);
        for (int i = 0; i < newSize; i++) {
          ResourceSettingsPanel.setProperty(r, this.mode, "obvivex.prog.envvars" + i, list.get(i).toString(), ResourceSettingsPanel.this.store);
        }
      }
      else
      {
        ResourceSettingsPanel.setProperty(r, this.mode, "obvivex.prog.envvarcount", null, ResourceSettingsPanel.this.store);
      }
    }
    
    /**
     * Adds a compiler-option tab and returns the 4-column composite that addOption fills. An idx
     * below the tab count inserts the tab at that position, and Integer.MAX_VALUE appends it. The
     * content sits inside a ScrolledComposite so that long option lists can scroll.
     */
    private Composite createTabItem(String text, final int idx)
    {
      CTabItem item;
      if (idx < this.compOptTabPane.getItemCount()) {
        item = new CTabItem(this.compOptTabPane, 0, idx);
      } else {
        item = new CTabItem(this.compOptTabPane, 0);
      }
      item.setFont(ResourceSettingsPanel.compTabFont);
      item.setText(text);
      item.setImage(ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/option.gif"));
      
      final Composite parentCmp = new Composite(this.compOptTabPane, 0);
      parentCmp.setLayout(new FillLayout());
      
      final ScrolledComposite sc = new ScrolledComposite(parentCmp, 512);
      sc.setExpandHorizontal(true);
      sc.setExpandVertical(true);
      

      Composite control = new Composite(sc, 0);
      

      GridLayout gl = new GridLayout();
      gl.numColumns = 4;
      control.setLayout(gl);
      
      sc.setContent(control);
      item.setControl(parentCmp);
      
      // On each resize the minimum size is recomputed for the current client width, so the content
      // wraps to the visible width and only its height can exceed the viewport.
      sc.addControlListener(new ControlAdapter()
      {
        public void controlResized(ControlEvent e)
        {
          Rectangle r = sc.getClientArea();
          sc.setMinSize(parentCmp.computeSize(r.width, -1));
        }
      });
      return control;
    }
    
    /**
     * Form for fields of ModeFieldsGroup itself: optionIndex -1 makes the group the reflection
     * target.
     */
    private void checkControl(String fieldName, String readMethodName, String writeMethodName, Object value, Class valueClass)
    {
      checkControl(-1, false, fieldName, readMethodName, writeMethodName, value, valueClass);
    }
    
    // Keeps the "All" group and the single mode groups in sync, reaching the fields by reflection.
    private void checkControl(int optionIndex, boolean propGrp, String fieldName, String readMethodName, String writeMethodName, Object value, Class valueClass)
    {
      // The writes below fire listeners that call checkControl again in other groups. This
      // panel-wide flag stops that from cascading back and forth.
      if (ResourceSettingsPanel.this.checkingControl) {
        return;
      }
      try
      {
        ResourceSettingsPanel.this.checkingControl = true;
        String[] items = ResourceSettingsPanel.this.modeCmb.getItems();
        for (int i = 0; i < items.length; i++) {
          if (!items[i].equals("All")) {
            // An edit made in the "All" group is pushed into every single-mode group.
            if (isAll())
            {
              ModeFieldsGroup mfg = (ModeFieldsGroup)ResourceSettingsPanel.this.modeComposite.getData(items[i]);
              if (mfg != null)
              {
                Object target = null;
                // Target choice: -1 means the group itself, and propGrp means the option's
                // PropGroup. A plain option checkbox leaves target null and goes through
                // setSelection instead of reflection.
                if (optionIndex == -1) {
                  target = mfg;
                } else if (propGrp) {
                  target = mfg.optChecks[optionIndex].getData();
                }
                try
                {
                  if ((propGrp) || (optionIndex == -1))
                  {
                    Field field = target.getClass().getDeclaredField(fieldName);
                    // With a write method, the field holds a widget or helper and its setter is
                    // invoked, for example ppProgramTxt.setText(value). Without one, the field is
                    // assigned directly, for example mfg.rcHost = value.
                    if (writeMethodName != null)
                    {
                      Object fieldValue = field.get(target);
                      Method method = fieldValue.getClass().getMethod(writeMethodName, new Class[] { valueClass });
                      method.invoke(fieldValue, new Object[] { value });
                    }
                    else
                    {
                      field.set(target, value);
                    }
                  }
                  else
                  {
                    // setSelection also runs the option's listener in the other group, so that
                    // group's value widgets, optMap and option line follow the change.
                    setSelection(mfg.optChecks[optionIndex], ((Boolean)value).booleanValue(), ((PropGroup)mfg.optChecks[optionIndex].getData()).selectionListener);
                  }
                }
                catch (Exception ex)
                {
                  ex.printStackTrace();
                }
              }
            }
            else if (!items[i].equals(this.mode))
            {
              ModeFieldsGroup mfg = (ModeFieldsGroup)ResourceSettingsPanel.this.modeComposite.getData(items[i]);
              if (mfg != null)
              {
                Object target = null;
                if (optionIndex == -1) {
                  target = mfg;
                } else if (propGrp) {
                  target = mfg.optChecks[optionIndex].getData();
                }
                try
                {
                  Object v = null;
                  if ((!propGrp) && (optionIndex != -1))
                  {
                    // For a plain option checkbox, the other group's current selection is the
                    // value to compare.
                    v = new Boolean(mfg.optChecks[optionIndex].getSelection());
                  }
                  else
                  {
                    Field field = target.getClass().getDeclaredField(fieldName);
                    if (readMethodName != null)
                    {
                      Object fieldValue = field.get(target);
                      Method method = fieldValue.getClass().getMethod(readMethodName, new Class[0]);
                      v = method.invoke(fieldValue, new Object[0]);
                    }
                    else
                    {
                      v = field.get(target);
                    }
                  }
                  // On the first mismatch, the value for "All" becomes neutral: false for
                  // booleans, "" for strings, null otherwise. The loop then ends. Example: Debug's
                  // rcHost changes to "h1" while Release has "", so "All" receives "".
                  if ((v == null) || (!v.equals(value))) {
                    if (valueClass == Boolean.TYPE)
                    {
                      value = Boolean.FALSE;
                      break;
                    }
                    if (valueClass == String.class) {
                      value = "";
                    } else {
                      value = null;
                    }
                    break;
                  }
                }
                catch (Exception ex)
                {
                  ex.printStackTrace();
                }
              }
            }
          }
        }
        // After a single-mode edit, the "All" group gets either the original value, when all modes
        // agree, or the neutral value chosen above.
        if (!isAll())
        {
          ModeFieldsGroup mfg = (ModeFieldsGroup)ResourceSettingsPanel.this.modeComposite.getData("All");
          if (mfg != null)
          {
            Object target = null;
            if (optionIndex == -1) {
              target = mfg;
            } else if (propGrp) {
              target = mfg.optChecks[optionIndex].getData();
            }
            try
            {
              if ((!propGrp) && (optionIndex != -1))
              {
                setSelection(mfg.optChecks[optionIndex], ((Boolean)value).booleanValue(), ((PropGroup)mfg.optChecks[optionIndex].getData()).selectionListener);
              }
              else
              {
                Field field = target.getClass().getDeclaredField(fieldName);
                if (writeMethodName != null)
                {
                  Object fieldValue = field.get(target);
                  Method method = fieldValue.getClass().getMethod(writeMethodName, new Class[] { valueClass });
                  method.invoke(fieldValue, new Object[] { value });
                }
                else
                {
                  field.set(target, value);
                }
              }
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
            }
          }
        }
      }
      finally
      {
        // Clears the flag on every exit path, so a failure cannot leave mirroring switched off for
        // the whole panel.
        ResourceSettingsPanel.this.checkingControl = false;
      }
    }
    
    /**
     * Button.setSelection does not send selection events in SWT. The listener is therefore called
     * directly, with a synthetic event whose widget, and so whose source, is btn.
     */
    private void setSelection(Button btn, boolean sel, SelectionListener selList)
    {
      btn.setSelection(sel);
      Event e = new Event();
      e.widget = btn;
      if (selList != null) {
        selList.widgetSelected(new SelectionEvent(e));
      }
    }
    
    /**
     * Null-safe string comparison in which two nulls count as equal.
     */
    boolean equals(String s1, String s2)
    {
      if (s1 != null)
      {
        if (s2 != null) {
          return s1.equals(s2);
        }
        return false;
      }
      if (s2 == null) {
        return true;
      }
      return false;
    }
    
    /**
     * In "All" mode, reads the property of every other mode and returns the shared value, or null
     * as soon as two modes differ. Example: Debug "x" and Release "x" give "x"; Debug "x" and
     * Release null give null. A single mode reads only its own value.
     */
    private String getProperty(IResource resource, String propName, boolean findInProject)
    {
      if (isAll())
      {
        String result = null;
        boolean first = true;
        String[] modes = ResourceSettingsPanel.this.modeCmb.getItems();
        for (int i = 0; i < modes.length; i++) {
          // Skips this group's own entry, "All", which has no stored values.
          if (!modes[i].equals(this.mode))
          {
            String prop = ResourceSettingsPanel.getProperty(resource, modes[i], propName, findInProject, ResourceSettingsPanel.this.store);
            if (first)
            {
              first = false;
              result = prop;
            }
            else if (!equals(prop, result))
            {
              return null;
            }
          }
        }
        return result;
      }
      return ResourceSettingsPanel.getProperty(resource, this.mode, propName, findInProject, ResourceSettingsPanel.this.store);
    }
    
    /**
     * Store counterpart of getProperty. An empty string counts as null, so a missing value and ""
     * are treated as equal when modes are compared. getDefault chooses default values instead of
     * current values.
     */
    private String getPropertyFromStore(String propName, boolean getDefault, IPreferenceStore store)
    {
      String result = null;
      if (isAll())
      {
        String[] modes = ResourceSettingsPanel.this.modeCmb.getItems();
        boolean first = true;
        for (int i = 0; i < modes.length; i++) {
          if (!modes[i].equals(this.mode))
          {
            String prop;
            if (getDefault) {
              prop = PluginUtilities.getDefaultString(propName, modes[i], store);
            } else {
              prop = PluginUtilities.getStringValue(propName, modes[i], store);
            }
            if (prop.length() == 0) {
              prop = null;
            }
            if (first)
            {
              first = false;
              result = prop;
            }
            else if (!equals(prop, result))
            {
              return null;
            }
          }
        }
        return result;
      }
      String prop;
      if (getDefault) {
        prop = PluginUtilities.getDefaultString(propName, this.mode, store);
      } else {
        prop = PluginUtilities.getStringValue(propName, this.mode, store);
      }
      if (prop.length() == 0) {
        prop = null;
      }
      result = prop;
      
      return result;
    }
    
    /**
     * Enables the configure button to match the checkbox, then mirrors both states to the other
     * groups.
     */
    private void useExtPPChkSelchange(boolean selection)
    {
      this.configExtPPBtn.setEnabled(selection);
      checkControl("useExtPPChk", "getSelection", "setSelection", new Boolean(selection), Boolean.TYPE);
      checkControl("configExtPPBtn", "isEnabled", "setEnabled", new Boolean(selection), Boolean.TYPE);
    }
    
    private void useRemoteCompilerChkSelchange(boolean selection)
    {
      this.configRemoteCompilerBtn.setEnabled(selection);
      checkControl("useRemoteCompilerChk", "getSelection", "setSelection", new Boolean(selection), Boolean.TYPE);
      checkControl("configRemoteCompilerBtn", "isEnabled", "setEnabled", new Boolean(selection), Boolean.TYPE);
    }
    
    /**
     * Builds all widgets for one mode and loads their starting values. The mode combo must already
     * be loaded, because the "All" group's getProperty iterates the combo items. Listeners are
     * attached only after loading, so the initial setSelection and setText calls do not trigger
     * mirroring through them.
     */
    private void createControl(String mode)
    {
      this.mode = mode;
      this.mainTab = new CTabFolder(ResourceSettingsPanel.this.modeComposite, 128);
      this.composite = this.mainTab;
      // Registration lets modeCmbSelchange, checkControl and the panel methods find this group by
      // mode name. A later group for the same name replaces it.
      ResourceSettingsPanel.this.modeComposite.setData(this.mode, this);
      GridData gd = new GridData(1808);
      gd.horizontalSpan = 6;
      this.mainTab.setLayoutData(gd);
      CTabItem compilerCTabItem = new CTabItem(this.mainTab, 0);
      compilerCTabItem.setText("Compiler");
      CTabItem runtimeCTabItem = new CTabItem(this.mainTab, 0);
      runtimeCTabItem.setText("Runtime");
      
      Composite compilerCmp = new Composite(this.mainTab, 0);
      compilerCTabItem.setControl(compilerCmp);
      GridLayout gl = new GridLayout();
      gl.numColumns = 3;
      compilerCmp.setLayout(gl);
      
      this.useExtPPChk = new Button(compilerCmp, 32);
      this.useExtPPChk.setText(VresourceBundle.getString("use_ext_pp_lbl"));
      
      String preprocEnabled = getProperty(ResourceSettingsPanel.this.resource, "obvivex.preproc.en", true);
      // Boolean settings are stored as the marker strings "___obvivex.option.true" and
      // "___obvivex.option.false". A missing value counts as false.
      this.useExtPPInitValue = ((preprocEnabled != null) && (preprocEnabled.equals("___obvivex.option.true")));
      this.useExtPPChk.setSelection(this.useExtPPInitValue);
      
      this.ppProgramTxt = new Text(compilerCmp, 2048);
      this.ppProgramTxt.setEditable(false);
      gd = new GridData(768);
      gd.widthHint = 300;
      this.ppProgramTxt.setLayoutData(gd);
      // Without a resource (store or new project), the program and environment stay at their ""
      // defaults and the remote compiler fields stay null.
      if (ResourceSettingsPanel.this.resource != null)
      {
        String prog = getProperty(ResourceSettingsPanel.this.resource, "obvivex.preproc.prg", true);
        if (prog != null)
        {
          this.ppProgramTxt.setText(prog);
          this.ppProgramInitValue = prog;
        }
        else
        {
          this.ppProgramTxt.setText("");
        }
        String env = getProperty(ResourceSettingsPanel.this.resource, "obvivex.preproc.env", true);
        if (env == null) {
          env = "";
        }
        this.ppEnvInitValue = env;
        this.ppEnv = env;
      }
      this.configExtPPBtn = new Button(compilerCmp, 8);
      this.configExtPPBtn.setText(VresourceBundle.getString("configure_lbl"));
      this.configExtPPBtn.setEnabled(this.useExtPPChk.getSelection());
      
      this.useRemoteCompilerChk = new Button(compilerCmp, 32);
      this.useRemoteCompilerChk.setText(VresourceBundle.getString("use_rc_lbl"));
      
      String rcEnabled = getProperty(ResourceSettingsPanel.this.resource, "obvivex.rc.en", true);
      this.useRemoteCompilerInitValue = ((rcEnabled != null) && (rcEnabled.equals("___obvivex.option.true")));
      this.useRemoteCompilerChk.setSelection(this.useRemoteCompilerInitValue);
      
      this.remoteCompilerTxt = new Text(compilerCmp, 2048);
      this.remoteCompilerTxt.setEditable(false);
      gd = new GridData(768);
      gd.widthHint = 300;
      this.remoteCompilerTxt.setLayoutData(gd);
      if (ResourceSettingsPanel.this.resource != null)
      {
        String host = getProperty(ResourceSettingsPanel.this.resource, "obvivex.rc.host", true);
        String port = getProperty(ResourceSettingsPanel.this.resource, "obvivex.rc.port", true);
        String ppList = getProperty(ResourceSettingsPanel.this.resource, "obvivex.rc.pplist", true);
        if (host != null) {
          this.rcHostInitValue = host;
        } else {
          this.rcHostInitValue = "";
        }
        this.rcHost = this.rcHostInitValue;
        if (port != null) {
          this.rcPortInitValue = port;
        } else {
          this.rcPortInitValue = "";
        }
        this.rcPort = this.rcPortInitValue;
        if (ppList != null) {
          this.rcPPListInitValue = ppList;
        } else {
          this.rcPPListInitValue = "";
        }
        this.rcPPList = this.rcPPListInitValue;
        // Shows "host port". trim drops the extra space when either part is empty: host "srv" with
        // port "" shows "srv".
        this.remoteCompilerTxt.setText((this.rcHostInitValue + " " + this.rcPortInitValue).trim());
        String s = getProperty(ResourceSettingsPanel.this.resource, "obvivex.rc.genclass", true);
        // The chained assignment sets the init value and the current value from one read.
        this.rcGenClassInitValue = (this.rcGenClass = (s != null) && (s.equals("___obvivex.option.true")));
        s = getProperty(ResourceSettingsPanel.this.resource, "obvivex.rc.generr", true);
        this.rcGenErrorInitValue = (this.rcGenError = (s != null) && (s.equals("___obvivex.option.true")));
        s = getProperty(ResourceSettingsPanel.this.resource, "obvivex.rc.genlist", true);
        this.rcGenListingInitValue = (this.rcGenListing = (s != null) && (s.equals("___obvivex.option.true")));
      }
      this.configRemoteCompilerBtn = new Button(compilerCmp, 8);
      this.configRemoteCompilerBtn.setText(VresourceBundle.getString("configure_lbl"));
      this.configRemoteCompilerBtn.setEnabled(this.useRemoteCompilerChk.getSelection());
      
      Composite cmp = new Composite(compilerCmp, 0);
      cmp.setLayout(new GridLayout());
      gd = new GridData(768);
      gd.horizontalSpan = 3;
      cmp.setLayoutData(gd);
      this.currOptLbl = new Label(cmp, 0);
      this.currOptLbl.setText(VresourceBundle.getString("curr_opt_lbl") + ": ");
      this.currOptTxt = new Text(cmp, 2048);
      gd = new GridData(768);
      this.currOptTxt.setLayoutData(gd);
      // Parses the typed line into whitespace-separated tokens, hands them to OptionList, and
      // checks each option checkbox whose key OptionList reports as present. The value text is
      // filled with the returned value or cleared, and each selection is mirrored to the other
      // groups.
      this.currOptTxtModList = new ModifyListener()
      {
        public void modifyText(ModifyEvent e)
        {
          // Setting the value texts below fires their modify listeners, which call optionModified.
          // The flag makes updateOptTxt return so the user's line is not rewritten.
          ResourceSettingsPanel.ModeFieldsGroup.this.modifyingCurrOptTxt = true;
          String[] args;
          if (ResourceSettingsPanel.ModeFieldsGroup.this.currOptTxt.getText().length() > 0)
          {
            StringTokenizer stn = new StringTokenizer(ResourceSettingsPanel.ModeFieldsGroup.this.currOptTxt.getText());
            args = new String[stn.countTokens()];
            for (int i = 0; i < args.length; i++) {
              args[i] = stn.nextToken();
            }
          }
          else
          {
            args = new String[0];
          }
          OptionList ol = new OptionList(args);
          for (int i = 0; i < ResourceSettingsPanel.ModeFieldsGroup.this.optChecks.length; i++) {
            if (ResourceSettingsPanel.ModeFieldsGroup.this.optChecks[i] != null)
            {
              String val = ol.getOption(ResourceSettingsPanel.ModeFieldsGroup.this.optChecks[i].getText());
              ResourceSettingsPanel.PropGroup grp = (ResourceSettingsPanel.PropGroup)ResourceSettingsPanel.ModeFieldsGroup.this.optChecks[i].getData();
              boolean selected = val != null;
              
              ResourceSettingsPanel.ModeFieldsGroup.this.optChecks[i].setSelection(selected);
              ResourceSettingsPanel.ModeFieldsGroup.this.checkControl(i, false, null, "getSelection", "setSelection", new Boolean(selected), Boolean.TYPE);
              if (grp.text != null)
              {
                grp.text.setEnabled(selected);
                grp.text.setText(val != null ? val : "");
              }
              if (grp.clear != null) {
                grp.clear.setEnabled(selected);
              }
              if (grp.browse != null) {
                grp.browse.setEnabled(selected);
              }
            }
          }
          ResourceSettingsPanel.ModeFieldsGroup.this.modifyingCurrOptTxt = false;
        }
      };
      this.currOptTxt.addModifyListener(this.currOptTxtModList);
      
      this.showExpBtn = new Button(compilerCmp, 32);
      this.showExpBtn.setText(VresourceBundle.getString("show_exp_opt_lbl"));
      gd = new GridData();
      gd.horizontalSpan = 3;
      this.showExpBtn.setLayoutData(gd);
      this.showExpBtn.setSelection(ResourceSettingsPanel.this.showExpOptions);
      

      Composite compOptCmp = new Composite(compilerCmp, 0);
      compOptCmp.setLayout(new FillLayout());
      gd = new GridData(1808);
      gd.horizontalSpan = 3;
      gd.widthHint = 600;
      gd.heightHint = 300;
      compOptCmp.setLayoutData(gd);
      this.compOptTabPane = new CTabFolder(compOptCmp, 128);
      this.compOptTabPane.setMRUVisible(false);
      
      // Sized from OptionList's total option count. Index i counts only non-excluded keys, so the
      // array is large enough for all of them.
      int n = OptionList.getAllOptionCount();
      this.optChecks = new Button[n - 1];
      

      // Options are grouped into tabs by the character after the leading dash, uppercased, so
      // "-sp=" lands on tab "S". A tab is created when its letter is first seen, which makes tab
      // order follow key order.
      Enumeration en = OptionList.getAllOptionKeys(true);
      
      Hashtable ht = new Hashtable();
      

      int tabIdx = 0;
      int i = 0;
      while (en.hasMoreElements())
      {
        String key = (String)en.nextElement();
        if (!ResourceSettingsPanel.excludedOptions.containsKey(key))
        {
          String firstChar = key.substring(1, 2).toUpperCase();
          Composite comp = (Composite)ht.get(firstChar);
          boolean isExpOpt = firstChar.equals("X");
          if (comp == null)
          {
            // expOptTabIndex is shared by the panel and set once. It is the position the X tab
            // has, or would have, among the tabs, so the show button can later insert it in the
            // same place.
            if ((isExpOpt) && (ResourceSettingsPanel.this.expOptTabIndex == -1)) {
              ResourceSettingsPanel.this.expOptTabIndex = tabIdx;
            }
            if ((ResourceSettingsPanel.this.showExpOptions) || (!isExpOpt))
            {
              comp = createTabItem(firstChar, Integer.MAX_VALUE);
              ht.put(firstChar, comp);
            }
            // Counts every letter group, including a hidden X group, to keep expOptTabIndex
            // correct.
            tabIdx++;
          }
          if (comp != null)
          {
            boolean v;
            // A value-taking option gets a text field. It also gets a browse button when the value
            // is a directory or path. When comp is null the option is skipped, but i still
            // advances.
            addOption(comp, i, key, OptionList.getOptionDesc(key), this.mode, v = OptionList.hasValue(key), (v) && ((OptionList.valueIsDirectory(key)) || (OptionList.valueIsPath(key))));
          }
          i++;
        }
      }
      // Source format options act as one choice. The first one stored as true is selected and
      // every other one is cleared, overriding the init values set by initData. If none is true,
      // the addOption results stand.
      String opt = ResourceSettingsPanel.getFormatOption(ResourceSettingsPanel.this.resource, this.mode, true, ResourceSettingsPanel.this.store);
      if (opt != null)
      {
        Iterator it = this.sourceFormatKeys.keySet().iterator();
        while (it.hasNext())
        {
          String key = (String)it.next();
          Button btn = (Button)this.sourceFormatKeys.get(key);
          ResourceSettingsPanel.PropGroup pg = (ResourceSettingsPanel.PropGroup)btn.getData();
          if (key.equals(opt))
          {
            btn.setSelection(true);
            pg.initValue = "___obvivex.option.true";
            optionAdded(key, "");
          }
          else
          {
            btn.setSelection(false);
            pg.initValue = "___obvivex.option.false";
            optionRemoved(key);
          }
        }
      }
      Composite runtimeCmp = new Composite(this.mainTab, 0);
      runtimeCTabItem.setControl(runtimeCmp);
      gl = new GridLayout();
      gl.numColumns = 1;
      runtimeCmp.setLayout(gl);
      
      CTabFolder runtimeTab = new CTabFolder(runtimeCmp, 128);
      runtimeTab.setLayoutData(new GridData(1808));
      
      CTabItem runItem = new CTabItem(runtimeTab, 0);
      runItem.setText("Run");
      CTabItem classpathItem = new CTabItem(runtimeTab, 0);
      classpathItem.setText("Classpath");
      CTabItem envItem = new CTabItem(runtimeTab, 0);
      envItem.setText("Environment");
      // With a resource, the runtime helpers load that resource's properties with project
      // fallback. Otherwise they load from the panel store or the plugin store, and in a new
      // project the run helper is marked modified, so its values are written even when unchanged.
      if (ResourceSettingsPanel.this.resource != null) {
        this.runGroup.init(getProperty(ResourceSettingsPanel.this.resource, "obvivex.prog.sysprops", true), getProperty(ResourceSettingsPanel.this.resource, "obvivex.prog.args", true), getProperty(ResourceSettingsPanel.this.resource, "obvivex.prog.workdir", true), ResourceSettingsPanel.this.project);
      } else {
        IPreferenceStore store = ResourceSettingsPanel.this.store != null ? ResourceSettingsPanel.this.store : ObvivexEditorPlugin.getDefault().getPreferenceStore();
        this.runGroup.init(getPropertyFromStore("obvivex.prog.sysprops", false, store), getPropertyFromStore("obvivex.prog.args", false, store), getPropertyFromStore("obvivex.prog.workdir", false, store), ResourceSettingsPanel.this.project);
        this.runGroup.setModified(ResourceSettingsPanel.this.isProject);
      }
      Composite rungr = new Group(runtimeTab, 0);
      runItem.setControl(rungr);
      rungr.setLayout(new FillLayout());
      this.runGroup.createControl(rungr, null);
      if (ResourceSettingsPanel.this.resource != null)
      {
        this.classpathGroup.init(getProperty(ResourceSettingsPanel.this.resource, "obvivex.prog.isjar", true), getProperty(ResourceSettingsPanel.this.resource, "obvivex.prog.cp", true));
      }
      else
      {
        IPreferenceStore store = ResourceSettingsPanel.this.store != null ? ResourceSettingsPanel.this.store : ObvivexEditorPlugin.getDefault().getPreferenceStore();
        this.classpathGroup.init(getPropertyFromStore("obvivex.prog.isjar", false, store), getPropertyFromStore("obvivex.prog.cp", false, store));
      }
      Composite cpgr = new Composite(runtimeTab, 0);
      classpathItem.setControl(cpgr);
      cpgr.setLayout(new FillLayout());
      this.classpathGroup.createControl(cpgr, null);
      if (ResourceSettingsPanel.this.resource != null)
      {
        java.util.List environmentVariables = getEnvVars(ResourceSettingsPanel.this.resource);
        String app = getProperty(ResourceSettingsPanel.this.resource, "obvivex.prog.appenv", true);
        this.environmentGroup.init(environmentVariables, (app != null) && (app.equals("___obvivex.option.true")));
      }
      else
      {
        IPreferenceStore store = ResourceSettingsPanel.this.store != null ? ResourceSettingsPanel.this.store : ObvivexEditorPlugin.getDefault().getPreferenceStore();
        java.util.List environmentVariables = getEnvVarsFromStore(store, false);
        String app = getPropertyFromStore("obvivex.prog.appenv", false, store);
        this.environmentGroup.init(environmentVariables, (app != null) && (app.equals("___obvivex.option.true")));
      }
      Composite envgr = new Composite(runtimeTab, 0);
      envItem.setControl(envgr);
      envgr.setLayout(new FillLayout());
      this.environmentGroup.createControl(envgr, null);
      
      this.mainTab.setSelection(0);
      this.compOptTabPane.setSelection(0);
      runtimeTab.setSelection(0);
      // External preprocessor and remote compiler exclude each other: checking one unchecks the
      // other and mirrors that too.
      this.useExtPPChk.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent evt)
        {
          ResourceSettingsPanel.ModeFieldsGroup.this.useExtPPChkSelchange(ResourceSettingsPanel.ModeFieldsGroup.this.useExtPPChk.getSelection());
          if ((ResourceSettingsPanel.ModeFieldsGroup.this.useExtPPChk.getSelection()) && (ResourceSettingsPanel.ModeFieldsGroup.this.useRemoteCompilerChk.getSelection()))
          {
            ResourceSettingsPanel.ModeFieldsGroup.this.useRemoteCompilerChk.setSelection(false);
            ResourceSettingsPanel.ModeFieldsGroup.this.useRemoteCompilerChkSelchange(false);
          }
          // Any edit means the panel no longer holds freshly restored defaults.
          ResourceSettingsPanel.this.restoredDefaults = false;
        }
      });
      this.configExtPPBtn.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent evt)
        {
          String prg = ResourceSettingsPanel.ModeFieldsGroup.this.ppProgramTxt.getText();
          String env = ResourceSettingsPanel.ModeFieldsGroup.this.ppEnv;
          ExternalPreProcessorConfigurationDialog d = new ExternalPreProcessorConfigurationDialog(ResourceSettingsPanel.this.getShell(), VresourceBundle.getString("pp_config_title"), prg, env);
          int ret = d.open();
          // 0 is the OK return code of a JFace dialog. On cancel nothing changes.
          if (ret == 0)
          {
            ResourceSettingsPanel.ModeFieldsGroup.this.ppEnv = d.getProperties();
            if (ResourceSettingsPanel.ModeFieldsGroup.this.ppEnv == null) {
              ResourceSettingsPanel.ModeFieldsGroup.this.ppEnv = "";
            }
            ResourceSettingsPanel.ModeFieldsGroup.this.ppProgramTxt.setText(d.getProgname());
            // valueClass is null here, so when modes disagree the "All" group receives null rather
            // than "".
            ResourceSettingsPanel.ModeFieldsGroup.this.checkControl("ppEnv", null, null, ResourceSettingsPanel.ModeFieldsGroup.this.ppEnv, null);
            ResourceSettingsPanel.ModeFieldsGroup.this.checkControl("ppProgramTxt", "getText", "setText", ResourceSettingsPanel.ModeFieldsGroup.this.ppProgramTxt.getText(), String.class);
            ResourceSettingsPanel.this.restoredDefaults = false;
          }
        }
      });
      this.useRemoteCompilerChk.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent evt)
        {
          ResourceSettingsPanel.ModeFieldsGroup.this.useRemoteCompilerChkSelchange(ResourceSettingsPanel.ModeFieldsGroup.this.useRemoteCompilerChk.getSelection());
          if ((ResourceSettingsPanel.ModeFieldsGroup.this.useExtPPChk.getSelection()) && (ResourceSettingsPanel.ModeFieldsGroup.this.useRemoteCompilerChk.getSelection()))
          {
            ResourceSettingsPanel.ModeFieldsGroup.this.useExtPPChk.setSelection(false);
            ResourceSettingsPanel.ModeFieldsGroup.this.useExtPPChkSelchange(false);
          }
          ResourceSettingsPanel.this.restoredDefaults = false;
        }
      });
      this.configRemoteCompilerBtn.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent evt)
        {
          RemoteCompilerConfigurationDialog d = new RemoteCompilerConfigurationDialog(ResourceSettingsPanel.this.getShell(), ResourceSettingsPanel.ModeFieldsGroup.this.rcHost, ResourceSettingsPanel.ModeFieldsGroup.this.rcPort, ResourceSettingsPanel.ModeFieldsGroup.this.rcPPList, ResourceSettingsPanel.ModeFieldsGroup.this.rcGenClass, ResourceSettingsPanel.ModeFieldsGroup.this.rcGenError, ResourceSettingsPanel.ModeFieldsGroup.this.rcGenListing);
          
          int ret = d.open();
          if (ret == 0)
          {
            ResourceSettingsPanel.ModeFieldsGroup.this.rcHost = d.getHost();
            if (ResourceSettingsPanel.ModeFieldsGroup.this.rcHost == null) {
              ResourceSettingsPanel.ModeFieldsGroup.this.rcHost = "";
            }
            ResourceSettingsPanel.ModeFieldsGroup.this.rcPort = d.getPort();
            if (ResourceSettingsPanel.ModeFieldsGroup.this.rcPort == null) {
              ResourceSettingsPanel.ModeFieldsGroup.this.rcPort = "";
            }
            ResourceSettingsPanel.ModeFieldsGroup.this.rcPPList = d.getPreprocessorList();
            if (ResourceSettingsPanel.ModeFieldsGroup.this.rcPPList == null) {
              ResourceSettingsPanel.ModeFieldsGroup.this.rcPPList = "";
            }
            ResourceSettingsPanel.ModeFieldsGroup.this.rcGenClass = d.isGenerateClass();
            ResourceSettingsPanel.ModeFieldsGroup.this.rcGenError = d.isGenerateError();
            ResourceSettingsPanel.ModeFieldsGroup.this.rcGenListing = d.isGenerateListing();
            ResourceSettingsPanel.ModeFieldsGroup.this.remoteCompilerTxt.setText((ResourceSettingsPanel.ModeFieldsGroup.this.rcHost + " " + ResourceSettingsPanel.ModeFieldsGroup.this.rcPort).trim());
            ResourceSettingsPanel.ModeFieldsGroup.this.checkControl("rcHost", null, null, ResourceSettingsPanel.ModeFieldsGroup.this.rcHost, String.class);
            ResourceSettingsPanel.ModeFieldsGroup.this.checkControl("rcPort", null, null, ResourceSettingsPanel.ModeFieldsGroup.this.rcPort, String.class);
            ResourceSettingsPanel.ModeFieldsGroup.this.checkControl("rcPPList", null, null, ResourceSettingsPanel.ModeFieldsGroup.this.rcPPList, String.class);
            ResourceSettingsPanel.ModeFieldsGroup.this.checkControl("rcGenClass", null, null, new Boolean(ResourceSettingsPanel.ModeFieldsGroup.this.rcGenClass), Boolean.TYPE);
            ResourceSettingsPanel.ModeFieldsGroup.this.checkControl("rcGenError", null, null, new Boolean(ResourceSettingsPanel.ModeFieldsGroup.this.rcGenError), Boolean.TYPE);
            ResourceSettingsPanel.ModeFieldsGroup.this.checkControl("rcGenListing", null, null, new Boolean(ResourceSettingsPanel.ModeFieldsGroup.this.rcGenListing), Boolean.TYPE);
            ResourceSettingsPanel.ModeFieldsGroup.this.checkControl("remoteCompilerTxt", "getText", "setText", ResourceSettingsPanel.ModeFieldsGroup.this.remoteCompilerTxt.getText(), String.class);
            ResourceSettingsPanel.this.restoredDefaults = false;
          }
        }
      });
      // Toggles X options in every group, "All" included, and stores the choice in the plugin
      // preference store. Showing inserts the X tab at expOptTabIndex and adds its options at the
      // same indexes createControl would use. Hiding disposes that tab and drops X options from
      // optMap.
      this.showExpBtn.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent evt)
        {
          IPreferenceStore preferenceStore = ObvivexEditorPlugin.getDefault().getPreferenceStore();
          ResourceSettingsPanel.this.showExpOptions = ResourceSettingsPanel.ModeFieldsGroup.this.showExpBtn.getSelection();
          preferenceStore.setValue("obvivex.show.xopt", ResourceSettingsPanel.this.showExpOptions);
          String[] modes = ResourceSettingsPanel.this.modeCmb.getItems();
          for (int m = 0; m < modes.length; m++)
          {
            ResourceSettingsPanel.ModeFieldsGroup group = (ResourceSettingsPanel.ModeFieldsGroup)ResourceSettingsPanel.this.modeComposite.getData(modes[m]);
            group.showExpBtn.setSelection(ResourceSettingsPanel.this.showExpOptions);
            if (ResourceSettingsPanel.this.showExpOptions)
            {
              Composite comp = group.createTabItem("X", ResourceSettingsPanel.this.expOptTabIndex);
              int i = 0;
              for (Enumeration en = OptionList.getAllOptionKeys(true); en.hasMoreElements();)
              {
                String key = (String)en.nextElement();
                if (ResourceSettingsPanel.excludedOptions.containsKey(key)) {
                  continue;
                }
                // Only keys starting with "-X" in any case are added, but i advances for every
                // non-excluded key, so indexes match those of createControl.
                if (key.toUpperCase().startsWith("-X")) {
                  boolean v;
                  group.addOption(comp, i, key, OptionList.getOptionDesc(key), ResourceSettingsPanel.this.modeCmb.getItem(ResourceSettingsPanel.this.modeCmb.getSelectionIndex()), v = OptionList.hasValue(key), (v) && ((OptionList.valueIsDirectory(key)) || (OptionList.valueIsPath(key))));
                }
                i++;
              }
            }
            else
            {
              group.compOptTabPane.getItem(ResourceSettingsPanel.this.expOptTabIndex).dispose();
              Enumeration en = OptionList.getAllOptionKeys(true);
              while (en.hasMoreElements())
              {
                String key = (String)en.nextElement();
                if (key.toUpperCase().startsWith("-X")) {
                  group.optionRemoved(key);
                }
              }
            }
          }
        }
      });
      // The runtime helpers report edits as property events. Each event is mirrored by calling the
      // named getter and setter on the same helper field in the other groups.
      this.runGroup.setPropertyChangeListener(new IPropertyChangeListener()
      {
        public void propertyChange(org.eclipse.jface.util.PropertyChangeEvent event)
        {
          if (event.getProperty().equals("systemProperties")) {
            ResourceSettingsPanel.ModeFieldsGroup.this.checkControl("runGroup", "getSystemProperties", "setSystemProperties", event.getNewValue(), String.class);
          } else if (event.getProperty().equals("arguments")) {
            ResourceSettingsPanel.ModeFieldsGroup.this.checkControl("runGroup", "getArguments", "setArguments", event.getNewValue(), String.class);
          } else if (event.getProperty().equals("workingDirectory")) {
            ResourceSettingsPanel.ModeFieldsGroup.this.checkControl("runGroup", "getWorkingDirectory", "setWorkingDirectory", event.getNewValue(), String.class);
          }
          ResourceSettingsPanel.this.restoredDefaults = false;
        }
      });
      this.classpathGroup.setPropertyChangeListener(new IPropertyChangeListener()
      {
        public void propertyChange(org.eclipse.jface.util.PropertyChangeEvent event)
        {
          if (event.getProperty().equals("obvivexJar")) {
            ResourceSettingsPanel.ModeFieldsGroup.this.checkControl("classpathGroup", "getObvivexJar", "setObvivexJar", event.getNewValue(), String.class);
          } else if (event.getProperty().equals("classpath")) {
            ResourceSettingsPanel.ModeFieldsGroup.this.checkControl("classpathGroup", "getClasspath", "setClasspath", event.getNewValue(), String.class);
          }
          ResourceSettingsPanel.this.restoredDefaults = false;
        }
      });
      this.environmentGroup.setPropertyChangeListener(new IPropertyChangeListener()
      {
        public void propertyChange(org.eclipse.jface.util.PropertyChangeEvent event)
        {
          if (event.getProperty().equals("environmentVariables")) {
            ResourceSettingsPanel.ModeFieldsGroup.this.checkControl("environmentGroup", "getEnvironmentVariables", "setEnvironmentVariables", event.getNewValue(), java.util.List.class);
          } else if (event.getProperty().equals("appendEnvironment")) {
            ResourceSettingsPanel.ModeFieldsGroup.this.checkControl("environmentGroup", "getAppendEnvironment", "setAppendEnvironment", event.getNewValue(), Boolean.TYPE);
          }
          ResourceSettingsPanel.this.restoredDefaults = false;
        }
      });
    }
    
    /**
     * Writes this mode's changes to res, or to the store when one is set. The "All" group never
     * writes. Compiler settings are written only when they differ from their init values, and
     * runtime helpers are written in full when they report modification. Folders are never created
     * without a resource.
     */
    private void setOptionsAsPersistent(IResource res, boolean createDir)
    {
      if (isAll()) {
        return;
      }
      if (res == null) {
        createDir = false;
      }
      String ppTxt = this.ppProgramTxt.getText();
      // Turning the preprocessor off also blanks its program and environment, so those are written
      // as empty.
      if (this.useExtPPChk.getSelection() != this.useExtPPInitValue)
      {
        String en = this.useExtPPChk.getSelection() ? "___obvivex.option.true" : "___obvivex.option.false";
        
        ResourceSettingsPanel.setProperty(res, this.mode, "obvivex.preproc.en", en, ResourceSettingsPanel.this.store);
        if (!this.useExtPPChk.getSelection())
        {
          ppTxt = "";
          this.ppEnv = "";
        }
      }
      if (!this.ppProgramInitValue.equals(ppTxt)) {
        ResourceSettingsPanel.setProperty(res, this.mode, "obvivex.preproc.prg", ppTxt, ResourceSettingsPanel.this.store);
      }
      if (!this.ppEnvInitValue.equals(this.ppEnv)) {
        ResourceSettingsPanel.setProperty(res, this.mode, "obvivex.preproc.env", this.ppEnv, ResourceSettingsPanel.this.store);
      }
      // Turning the remote compiler off resets all its values, so any that were set are written
      // back empty or false.
      if (this.useRemoteCompilerChk.getSelection() != this.useRemoteCompilerInitValue)
      {
        String en = this.useRemoteCompilerChk.getSelection() ? "___obvivex.option.true" : "___obvivex.option.false";
        
        ResourceSettingsPanel.setProperty(res, this.mode, "obvivex.rc.en", en, ResourceSettingsPanel.this.store);
        if (!this.useRemoteCompilerChk.getSelection())
        {
          this.rcHost = "";
          this.rcPort = "";
          this.rcPPList = "";
          this.rcGenClass = false;
          this.rcGenError = false;
          this.rcGenListing = false;
        }
      }
      if (!equals(this.rcHostInitValue, this.rcHost)) {
        ResourceSettingsPanel.setProperty(res, this.mode, "obvivex.rc.host", this.rcHost, ResourceSettingsPanel.this.store);
      }
      if (!equals(this.rcPortInitValue, this.rcPort)) {
        ResourceSettingsPanel.setProperty(res, this.mode, "obvivex.rc.port", this.rcPort, ResourceSettingsPanel.this.store);
      }
      if (!equals(this.rcPPListInitValue, this.rcPPList)) {
        ResourceSettingsPanel.setProperty(res, this.mode, "obvivex.rc.pplist", this.rcPPList, ResourceSettingsPanel.this.store);
      }
      if (this.rcGenClassInitValue != this.rcGenClass)
      {
        String en = this.rcGenClass ? "___obvivex.option.true" : "___obvivex.option.false";
        
        ResourceSettingsPanel.setProperty(res, this.mode, "obvivex.rc.genclass", en, ResourceSettingsPanel.this.store);
      }
      if (this.rcGenErrorInitValue != this.rcGenError)
      {
        String en = this.rcGenError ? "___obvivex.option.true" : "___obvivex.option.false";
        
        ResourceSettingsPanel.setProperty(res, this.mode, "obvivex.rc.generr", en, ResourceSettingsPanel.this.store);
      }
      if (this.rcGenListingInitValue != this.rcGenListing)
      {
        String en = this.rcGenListing ? "___obvivex.option.true" : "___obvivex.option.false";
        
        ResourceSettingsPanel.setProperty(res, this.mode, "obvivex.rc.genlist", en, ResourceSettingsPanel.this.store);
      }
      if (this.runGroup.isModified())
      {
        ResourceSettingsPanel.setProperty(res, this.mode, "obvivex.prog.sysprops", this.runGroup.getSystemProperties(), ResourceSettingsPanel.this.store);
        
        ResourceSettingsPanel.setProperty(res, this.mode, "obvivex.prog.args", this.runGroup.getArguments(), ResourceSettingsPanel.this.store);
        
        ResourceSettingsPanel.setProperty(res, this.mode, "obvivex.prog.workdir", this.runGroup.getWorkingDirectory(), ResourceSettingsPanel.this.store);
      }
      if (this.classpathGroup.isModified())
      {
        ResourceSettingsPanel.setProperty(res, this.mode, "obvivex.prog.isjar", this.classpathGroup.getObvivexJar(), ResourceSettingsPanel.this.store);
        
        ResourceSettingsPanel.setProperty(res, this.mode, "obvivex.prog.cp", this.classpathGroup.getClasspath(), ResourceSettingsPanel.this.store);
      }
      if (this.environmentGroup.isModified())
      {
        String s;
        if (this.environmentGroup.getAppendEnvironment()) {
          s = "___obvivex.option.true";
        } else {
          s = "___obvivex.option.false";
        }
        ResourceSettingsPanel.setProperty(res, this.mode, "obvivex.prog.appenv", s, ResourceSettingsPanel.this.store);
        // Environment variables are stored on res, like the other settings.
        setEnvVars(this.environmentGroup.getEnvironmentVariables(), res);
      }
      // The compared value is the text content for a selected option with a value, the true marker
      // for a selected flag, and the false marker otherwise. Example: "-od=" selected with "out"
      // and init value "output" writes "out". An unselected option whose init value is the false
      // marker writes nothing.
      for (int i = 0; i < this.optChecks.length; i++) {
        if (this.optChecks[i] != null)
        {
          String key = this.optChecks[i].getText();
          String opt = null;
          ResourceSettingsPanel.PropGroup pg = (ResourceSettingsPanel.PropGroup)this.optChecks[i].getData();
          String value = null;
          boolean selected = this.optChecks[i].getSelection();
          if (selected) {
            if (pg.text != null) {
              value = pg.text.getText();
            } else {
              value = "___obvivex.option.true";
            }
          } else {
            value = "___obvivex.option.false";
          }
          if (!value.equals(pg.initValue)) {
            if ((pg.text != null) && (selected))
            {
              opt = pg.text.getText();
              // For directory and path options, each separator-split entry other than "/" is
              // created as a project folder when createDir is set and the folder is missing.
              if ((OptionList.valueIsDirectory(key)) || (OptionList.valueIsPath(key)))
              {
                StringTokenizer st = new StringTokenizer(opt, File.pathSeparator);
                while (st.hasMoreTokens())
                {
                  String tk = st.nextToken();
                  if ((tk != null) && (tk.length() == 0)) {
                    tk = "/";
                  }
                  if ((tk != null) && (!tk.equals("/")) && (createDir))
                  {
                    Path path = new Path(tk);
                    IProject prj = res.getProject();
                    if (!prj.exists(path))
                    {
                      PluginUtilities.createFolder(prj.getFolder(path));
                    }
                  }
                }
              }
              ResourceSettingsPanel.setProperty(res, this.mode, key, opt, ResourceSettingsPanel.this.store);
            }
            else
            {
              ResourceSettingsPanel.setProperty(res, this.mode, key, value, ResourceSettingsPanel.this.store);
            }
          }
        }
      }
    }
    
    /**
     * Returns the message for the first selected directory or path option whose entries fail
     * validateOpt, or null when all pass. "-od=" is not checked.
     */
    private String validate()
    {
      for (int i = 0; i < this.optChecks.length; i++) {
        if (this.optChecks[i] != null)
        {
          String key = this.optChecks[i].getText();
          String opt = null;
          if (this.optChecks[i].getSelection())
          {
            ResourceSettingsPanel.PropGroup pg = (ResourceSettingsPanel.PropGroup)this.optChecks[i].getData();
            if (pg.text != null)
            {
              opt = pg.text.getText();
              if ((!key.equals("-od=")) && 
                ((OptionList.valueIsDirectory(key)) || (OptionList.valueIsPath(key))))
              {
                String ret = ResourceSettingsPanel.validateOpt(ResourceSettingsPanel.this.project, key, opt);
                if (ret != null) {
                  return ret;
                }
              }
            }
          }
        }
      }
      return null;
    }
    
    /**
     * Adds one option row to the 4-column grid: the checkbox, and for value-taking options a text,
     * a clear button, and a browse button or an empty filler label. Flags span all four columns.
     * The PropGroup is attached to the checkbox, listeners are wired, and initData loads the
     * stored state.
     */
    private void addOption(Composite gr, int i, String key, String desc, String mode, boolean hasVal, boolean isDir)
    {
      this.optChecks[i] = new Button(gr, 32);
      this.optChecks[i].setText(key);
      this.optChecks[i].setToolTipText(desc);
      this.optChecks[i].setEnabled(true);
      
      PropGroup propGrp = new PropGroup();
      propGrp.index = i;
      propGrp.key = key;
      if (hasVal)
      {
        propGrp.text = new Text(gr, 2048);
        GridData gd = new GridData(768);
        propGrp.text.setLayoutData(gd);
        propGrp.text.setEnabled(false);
        propGrp.clear = new Button(gr, 8);
        propGrp.clear.setText(VresourceBundle.getString("clear_lbl"));
        propGrp.clear.setEnabled(false);
        // Clearing empties the text and mirrors the empty value. The text's own modify listener
        // also updates optMap.
        propGrp.clear.addSelectionListener(new SelectionAdapter()
        {
          public void widgetSelected(SelectionEvent evt)
          {
            propGrp.text.setText("");
            ResourceSettingsPanel.ModeFieldsGroup.this.checkControl(i, true, "text", "getText", "setText", "", String.class);
          }
        });
        gd = new GridData(4);
        propGrp.clear.setLayoutData(gd);
        // Browsing needs a project, because chosen folders are expressed relative to it.
        if ((isDir) && (ResourceSettingsPanel.this.project != null))
        {
          propGrp.browse = new Button(gr, 8);
          propGrp.browse.setEnabled(true);
          propGrp.browse.setText(VresourceBundle.getString("browse_lbl"));
          propGrp.browse.setEnabled(false);
          propGrp.browse.addSelectionListener(new SelectionAdapter()
          {
            public void widgetSelected(SelectionEvent evt)
            {
              if (ResourceSettingsPanel.this.project == null) {
                return;
              }
              String[] files = ResourceSettingsPanel.this.getSelectedPath(key);
              if (files.length > 0)
              {
                StringBuffer path = new StringBuffer();
                // "-sp=" appends the chosen folders to the existing list, while other keys replace
                // it. Example: text "src" plus chosen "lib" and "copy" gives "src", "lib" and
                // "copy" joined by File.pathSeparator.
                if (key.equals("-sp="))
                {
                  path.append(propGrp.text.getText());
                  if (propGrp.text.getText().length() > 0) {
                    path.append(File.pathSeparator);
                  }
                }
                path.append(files[0]);
                for (int j = 1; j < files.length; j++)
                {
                  path.append(File.pathSeparator);
                  path.append(files[j]);
                }
                propGrp.text.setText(path.toString());
                ResourceSettingsPanel.ModeFieldsGroup.this.checkControl(i, true, "text", "getText", "setText", path.toString(), String.class);
              }
            }
          });
          gd = new GridData(4);
          propGrp.browse.setLayoutData(gd);
        }
        else
        {
          new Label(gr, 0);
        }
      }
      else
      {
        GridData gd = new GridData();
        gd.horizontalSpan = 4;
        this.optChecks[i].setLayoutData(gd);
      }
      this.optChecks[i].setData(propGrp);
      
      SelectionListener sListener;
      if (hasVal) {
        if (isDir) {
          // Directory-valued texts also ask the preference page to re-apply its own isValid()
          // result on every change. Both text listeners ignore changes while the text is disabled,
          // so clearing a disabled field leaves optMap alone.
          propGrp.text.addModifyListener(new ModifyListener()
          {
            public void modifyText(ModifyEvent e)
            {
              if (ResourceSettingsPanel.this.prefPage != null) {
                ResourceSettingsPanel.this.prefPage.setValid(ResourceSettingsPanel.this.prefPage.isValid());
              }
              if (propGrp.text.isEnabled())
              {
                ResourceSettingsPanel.ModeFieldsGroup.this.optionModified(key, propGrp.text.getText());
                ResourceSettingsPanel.ModeFieldsGroup.this.checkControl(i, true, "text", "getText", "setText", propGrp.text.getText(), String.class);
              }
            }
          });
        } else {
          propGrp.text.addModifyListener(new ModifyListener()
          {
            public void modifyText(ModifyEvent e)
            {
              if (propGrp.text.isEnabled())
              {
                ResourceSettingsPanel.ModeFieldsGroup.this.optionModified(key, propGrp.text.getText());
                ResourceSettingsPanel.ModeFieldsGroup.this.checkControl(i, true, "text", "getText", "setText", propGrp.text.getText(), String.class);
              }
            }
          });
        }
      }
      // Source format checkboxes behave like radio buttons: checking one unchecks the others,
      // removes them from optMap and mirrors each change. Unchecking just removes it.
      if (this.sourceFormatKeys.get(key) != null)
      {
        this.sourceFormatKeys.put(key, this.optChecks[i]);
        sListener = new SelectionAdapter()
        {
          public void widgetSelected(SelectionEvent e)
          {
            Button btn = (Button)e.getSource();
            if (btn.getSelection())
            {
              Iterator keyIt = ResourceSettingsPanel.ModeFieldsGroup.this.sourceFormatKeys.keySet().iterator();
              while (keyIt.hasNext())
              {
                String k = (String)keyIt.next();
                Button btn2 = (Button)ResourceSettingsPanel.ModeFieldsGroup.this.sourceFormatKeys.get(k);
                ResourceSettingsPanel.PropGroup pg = (ResourceSettingsPanel.PropGroup)btn2.getData();
                int index = pg.index;
                if (btn2 != btn)
                {
                  btn2.setSelection(false);
                  ResourceSettingsPanel.ModeFieldsGroup.this.optionRemoved(btn2.getText());
                  ResourceSettingsPanel.ModeFieldsGroup.this.checkControl(index, false, null, "getSelection", "setSelection", Boolean.FALSE, Boolean.TYPE);
                }
                else
                {
                  ResourceSettingsPanel.ModeFieldsGroup.this.optionAdded(key, "");
                  ResourceSettingsPanel.ModeFieldsGroup.this.checkControl(index, false, null, "getSelection", "setSelection", Boolean.TRUE, Boolean.TYPE);
                }
              }
            }
            else
            {
              ResourceSettingsPanel.ModeFieldsGroup.this.optionRemoved(key);
              ResourceSettingsPanel.ModeFieldsGroup.this.checkControl(i, false, null, "getSelection", "setSelection", Boolean.FALSE, Boolean.TYPE);
            }
          }
        };
        this.optChecks[i].addSelectionListener(sListener);
      }
      else
      {
        // Ordinary options enable or disable their value widgets, then add or remove themselves in
        // optMap and mirror the new selection.
        sListener = new SelectionAdapter()
        {
          public void widgetSelected(SelectionEvent e)
          {
            Button btn = (Button)e.getSource();
            ResourceSettingsPanel.ModeFieldsGroup.this.setPropGroupEnabled(btn);
            if (btn.getSelection())
            {
              if (hasVal) {
                ResourceSettingsPanel.ModeFieldsGroup.this.optionAdded(key, ((ResourceSettingsPanel.PropGroup)btn.getData()).text.getText());
              } else {
                ResourceSettingsPanel.ModeFieldsGroup.this.optionAdded(key, "");
              }
            }
            else {
              ResourceSettingsPanel.ModeFieldsGroup.this.optionRemoved(key);
            }
            ResourceSettingsPanel.ModeFieldsGroup.this.checkControl(i, false, null, "getSelection", "setSelection", new Boolean(ResourceSettingsPanel.ModeFieldsGroup.this.optChecks[i].getSelection()), Boolean.TYPE);
          }
        };
      }
      // Kept so that setSelection in checkControl can run this listener on the matching checkbox
      // of another group.
      propGrp.selectionListener = sListener;
      this.optChecks[i].addSelectionListener(sListener);
      
      initData(mode, this.optChecks[i], propGrp, false);
    }
    
    /**
     * Only keys ending with "=" that have a text are affected. Clear and browse are enabled only
     * when the option is checked and a project exists.
     */
    void setPropGroupEnabled(Button btn)
    {
      PropGroup pg = (PropGroup)btn.getData();
      if ((btn.getText().endsWith("=")) && (pg.text != null))
      {
        pg.text.setEnabled(btn.getSelection());
        if (pg.clear != null) {
          pg.clear.setEnabled((ResourceSettingsPanel.this.project != null) && (btn.getSelection()));
        }
        if (pg.browse != null) {
          pg.browse.setEnabled((ResourceSettingsPanel.this.project != null) && (btn.getSelection()));
        }
      }
    }
    
    /**
     * Every change to optMap rebuilds the option line and clears restoredDefaults.
     */
    void optionAdded(String key, String val)
    {
      this.optMap.put(key, val);
      updateOptTxt();
      ResourceSettingsPanel.this.restoredDefaults = false;
    }
    
    void optionModified(String key, String val)
    {
      this.optMap.put(key, val);
      updateOptTxt();
      ResourceSettingsPanel.this.restoredDefaults = false;
    }
    
    void optionRemoved(String key)
    {
      this.optMap.remove(key);
      updateOptTxt();
      ResourceSettingsPanel.this.restoredDefaults = false;
    }
    
    /**
     * Resets every option through initData in defaults mode, then resets the non-option settings.
     * The source depends on the case: store defaults when editing a store, plugin store values for
     * a new project or for the project itself, or the project's own properties for a file or
     * folder. The runtime helpers are marked modified so that the restored values get written.
     */
    private void restoreProjectDefaults()
    {
      for (int i = 0; i < this.optChecks.length; i++) {
        if (this.optChecks[i] != null)
        {
          PropGroup pg = (PropGroup)this.optChecks[i].getData();
          
          initData(this.mode, this.optChecks[i], pg, true);
        }
      }
      // True when there is no resource or the resource is the project itself.
      if ((ResourceSettingsPanel.this.resource == null) || (ResourceSettingsPanel.this.resource == ResourceSettingsPanel.this.project))
      {
        if (ResourceSettingsPanel.this.store != null)
        {
          this.useExtPPChk.setSelection(PluginUtilities.getDefaultBoolean("obvivex.preproc.en", this.mode, ResourceSettingsPanel.this.store));
          
          this.configExtPPBtn.setEnabled(this.useExtPPChk.getSelection());
          this.ppProgramTxt.setText(PluginUtilities.getDefaultString("obvivex.preproc.prg", this.mode, ResourceSettingsPanel.this.store));
          
          this.ppEnv = PluginUtilities.getDefaultString("obvivex.preproc.env", this.mode, ResourceSettingsPanel.this.store);
          this.useRemoteCompilerChk.setSelection(PluginUtilities.getDefaultBoolean("obvivex.rc.en", this.mode, ResourceSettingsPanel.this.store));
          
          this.configRemoteCompilerBtn.setEnabled(this.useRemoteCompilerChk.getSelection());
          this.rcHost = PluginUtilities.getDefaultString("obvivex.rc.host", this.mode, ResourceSettingsPanel.this.store);
          
          this.rcPort = PluginUtilities.getDefaultString("obvivex.rc.port", this.mode, ResourceSettingsPanel.this.store);
          
          this.rcPPList = PluginUtilities.getDefaultString("obvivex.rc.pplist", this.mode, ResourceSettingsPanel.this.store);
          
          this.remoteCompilerTxt.setText((this.rcHost + " " + this.rcPort).trim());
          this.rcGenClass = PluginUtilities.getDefaultBoolean("obvivex.rc.genclass", this.mode, ResourceSettingsPanel.this.store);
          
          this.rcGenError = PluginUtilities.getDefaultBoolean("obvivex.rc.generr", this.mode, ResourceSettingsPanel.this.store);
          
          this.rcGenListing = PluginUtilities.getDefaultBoolean("obvivex.rc.genlist", this.mode, ResourceSettingsPanel.this.store);
          
          this.runGroup.init(PluginUtilities.getDefaultString("obvivex.prog.sysprops", this.mode, ResourceSettingsPanel.this.store), PluginUtilities.getDefaultString("obvivex.prog.args", this.mode, ResourceSettingsPanel.this.store), PluginUtilities.getDefaultString("obvivex.prog.workdir", this.mode, ResourceSettingsPanel.this.store), ResourceSettingsPanel.this.project, true);
          

          this.runGroup.setModified(true);
          this.classpathGroup.init(PluginUtilities.getDefaultString("obvivex.prog.isjar", this.mode, ResourceSettingsPanel.this.store), PluginUtilities.getDefaultString("obvivex.prog.cp", this.mode, ResourceSettingsPanel.this.store), true);
          

          this.classpathGroup.setModified(true);
          this.environmentGroup.init(getEnvVarsFromStore(ResourceSettingsPanel.this.store, true), false, true);
          

          this.environmentGroup.setModified(true);
        }
        else
        {
          IPreferenceStore store = ObvivexEditorPlugin.getDefault().getPreferenceStore();
          this.useExtPPChk.setSelection(PluginUtilities.getBooleanValue("obvivex.preproc.en", this.mode, store));
          
          this.configExtPPBtn.setEnabled(this.useExtPPChk.getSelection());
          this.ppProgramTxt.setText(PluginUtilities.getStringValue("obvivex.preproc.prg", this.mode, store));
          
          this.ppEnv = PluginUtilities.getStringValue("obvivex.preproc.env", this.mode, store);
          this.useRemoteCompilerChk.setSelection(PluginUtilities.getBooleanValue("obvivex.rc.en", this.mode, store));
          
          this.configRemoteCompilerBtn.setEnabled(this.useRemoteCompilerChk.getSelection());
          this.rcHost = PluginUtilities.getStringValue("obvivex.rc.host", this.mode, store);
          
          this.rcPort = PluginUtilities.getStringValue("obvivex.rc.port", this.mode, store);
          
          this.rcPPList = PluginUtilities.getStringValue("obvivex.rc.pplist", this.mode, store);
          
          this.remoteCompilerTxt.setText((this.rcHost + " " + this.rcPort).trim());
          this.rcGenClass = PluginUtilities.getBooleanValue("obvivex.rc.genclass", this.mode, store);
          
          this.rcGenError = PluginUtilities.getBooleanValue("obvivex.rc.generr", this.mode, store);
          
          this.rcGenListing = PluginUtilities.getBooleanValue("obvivex.rc.genlist", this.mode, store);
          
          this.runGroup.init(PluginUtilities.getStringValue("obvivex.prog.sysprops", this.mode, store), PluginUtilities.getStringValue("obvivex.prog.args", this.mode, store), PluginUtilities.getStringValue("obvivex.prog.workdir", this.mode, store), ResourceSettingsPanel.this.project, true);
          


          this.runGroup.setModified(true);
          this.classpathGroup.init(PluginUtilities.getStringValue("obvivex.prog.isjar", this.mode, store), PluginUtilities.getStringValue("obvivex.prog.cp", this.mode, store), true);
          

          this.classpathGroup.setModified(true);
          this.environmentGroup.init(getEnvVarsFromStore(store, false), false, true);
          

          this.environmentGroup.setModified(true);
        }
      }
      else
      {
        String s = getProperty(ResourceSettingsPanel.this.project, "obvivex.preproc.en", false);
        this.useExtPPChk.setSelection((s != null) && (s.equals("___obvivex.option.true")));
        
        this.configExtPPBtn.setEnabled((s != null) && (s.equals("___obvivex.option.true")));
        s = getProperty(ResourceSettingsPanel.this.project, "obvivex.preproc.prg", false);
        if (s == null) {
          s = "";
        }
        this.ppProgramTxt.setText(s);
        
        this.ppEnv = getProperty(ResourceSettingsPanel.this.project, "obvivex.preproc.env", false);
        if (this.ppEnv == null) {
          this.ppEnv = "";
        }
        s = getProperty(ResourceSettingsPanel.this.project, "obvivex.rc.en", false);
        this.useRemoteCompilerChk.setSelection((s != null) && (s.equals("___obvivex.option.true")));
        
        this.configRemoteCompilerBtn.setEnabled((s != null) && (s.equals("___obvivex.option.true")));
        this.rcHost = getProperty(ResourceSettingsPanel.this.project, "obvivex.rc.host", false);
        if (this.rcHost == null) {
          this.rcHost = "";
        }
        this.rcPort = getProperty(ResourceSettingsPanel.this.project, "obvivex.rc.port", false);
        if (this.rcPort == null) {
          this.rcPort = "";
        }
        this.rcPPList = getProperty(ResourceSettingsPanel.this.project, "obvivex.rc.pplist", false);
        if (this.rcPPList == null) {
          this.rcPPList = "";
        }
        this.remoteCompilerTxt.setText((this.rcHost + " " + this.rcPort).trim());
        
        s = getProperty(ResourceSettingsPanel.this.project, "obvivex.rc.genclass", false);
        this.rcGenClass = ((s != null) && (s.equals("___obvivex.option.true")));
        s = getProperty(ResourceSettingsPanel.this.project, "obvivex.rc.generr", false);
        this.rcGenError = ((s != null) && (s.equals("___obvivex.option.true")));
        
        s = getProperty(ResourceSettingsPanel.this.project, "obvivex.rc.genlist", false);
        this.rcGenListing = ((s != null) && (s.equals("___obvivex.option.true")));
        this.runGroup.init(getProperty(ResourceSettingsPanel.this.project, "obvivex.prog.sysprops", false), getProperty(ResourceSettingsPanel.this.project, "obvivex.prog.args", false), getProperty(ResourceSettingsPanel.this.project, "obvivex.prog.workdir", false), ResourceSettingsPanel.this.project, true);
        

        this.runGroup.setModified(true);
        this.classpathGroup.init(getProperty(ResourceSettingsPanel.this.project, "obvivex.prog.isjar", false), getProperty(ResourceSettingsPanel.this.project, "obvivex.prog.cp", false), true);
        

        this.classpathGroup.setModified(true);
        
        String app = getProperty(ResourceSettingsPanel.this.project, "obvivex.prog.appenv", false);
        java.util.List envvar = getEnvVars(ResourceSettingsPanel.this.project);
        this.environmentGroup.init(envvar, (app != null) && (app.equals("___obvivex.option.true")), true);
        

        this.environmentGroup.setModified(true);
      }
    }
    
    /**
     * Joins each key with its value and a trailing space. Example: {"-sp=":"src", "-cv":""} gives
     * "-sp=src -cv ". The modify listener is detached during setText so the rebuilt line is not
     * parsed back into the checkboxes.
     */
    void updateOptTxt()
    {
      if (this.modifyingCurrOptTxt) {
        return;
      }
      StringBuffer buf = new StringBuffer();
      Iterator i = this.optMap.keySet().iterator();
      while (i.hasNext())
      {
        Object k;
        buf.append(k = i.next());
        buf.append(this.optMap.get(k));
        buf.append(" ");
      }
      this.currOptTxt.removeModifyListener(this.currOptTxtModList);
      this.currOptTxt.setText(buf.toString());
      this.currOptTxt.addModifyListener(this.currOptTxtModList);
    }
    
    /**
     * Sets the checkbox, the value widgets, optMap and pg.initValue from stored data. Any value
     * other than null or the false marker counts as checked. The first branch handles a file or
     * folder, and a project when not restoring defaults. The second handles the store, a new
     * project, and restoring defaults on the project itself.
     */
    private void initData(String mode, Button btn, PropGroup pg, boolean performDefaults)
    {
      String def;
      String initValue;
      if ((ResourceSettingsPanel.this.project != null) && ((ResourceSettingsPanel.this.project != ResourceSettingsPanel.this.resource) || (!performDefaults)))
      {
        def = null;
        // When restoring defaults, the project's value is used. Otherwise the resource's own value
        // is used, falling back to the project's.
        if (performDefaults)
        {
          def = getProperty(ResourceSettingsPanel.this.project, pg.key, false);
        }
        else
        {
          def = getProperty(ResourceSettingsPanel.this.resource, pg.key, false);
          if (def == null) {
            def = getProperty(ResourceSettingsPanel.this.project, pg.key, false);
          }
        }
        if ((def != null) && (!def.equals("___obvivex.option.false")))
        {
          btn.setSelection(true);
          if (pg.text != null)
          {
            pg.text.setEnabled(true);
            pg.text.setText(def);
            if (pg.clear != null) {
              pg.clear.setEnabled(true);
            }
            if (pg.browse != null) {
              pg.browse.setEnabled(true);
            }
            pg.initValue = def;
            optionAdded(pg.key, def);
          }
          else
          {
            optionAdded(pg.key, "");
            pg.initValue = "___obvivex.option.true";
          }
        }
        else
        {
          btn.setSelection(false);
          if (pg.text != null)
          {
            pg.text.setEnabled(false);
            pg.text.setText("");
            if (pg.clear != null) {
              pg.clear.setEnabled(false);
            }
            if (pg.browse != null) {
              pg.browse.setEnabled(false);
            }
          }
          pg.initValue = "___obvivex.option.false";
          optionRemoved(pg.key);
        }
      }
      else
      {
        if (ResourceSettingsPanel.this.store != null)
        {
          def = getPropertyFromStore(pg.key, performDefaults, ResourceSettingsPanel.this.store);
          initValue = def;
        }
        else
        {
          def = getPropertyFromStore(pg.key, false, ObvivexEditorPlugin.getDefault().getPreferenceStore());
          // In a new project, every checked option gets the false marker as init value, so it
          // differs and is written on save.
          if (ResourceSettingsPanel.this.isProject) {
            initValue = "___obvivex.option.false";
          } else {
            initValue = def;
          }
        }
        if ((def != null) && (!def.equals("___obvivex.option.false")))
        {
          btn.setSelection(true);
          if (pg.text != null)
          {
            pg.text.setEnabled(true);
            pg.text.setText(def);
            if (pg.clear != null) {
              pg.clear.setEnabled(true);
            }
            if (pg.browse != null) {
              pg.browse.setEnabled(true);
            }
            optionAdded(pg.key, def);
          }
          else
          {
            optionAdded(pg.key, "");
          }
          // When defaults are restored into a store, initValue keeps its loaded value, so saving
          // compares against the state before the restore.
          if ((!performDefaults) || (ResourceSettingsPanel.this.store == null)) {
            pg.initValue = initValue;
          }
        }
        else
        {
          btn.setSelection(false);
          if (pg.text != null)
          {
            pg.text.setEnabled(false);
            pg.text.setText("");
            if (pg.clear != null) {
              pg.clear.setEnabled(false);
            }
            if (pg.browse != null) {
              pg.browse.setEnabled(false);
            }
            optionRemoved(pg.key);
          }
          else
          {
            optionRemoved(pg.key);
          }
        }
      }
    }
  }
  
  /**
   * Attached to each option checkbox with setData. It links the option key to its optional text,
   * browse and clear widgets, its init value and its selection listener.
   */
  private static class PropGroup
  {
    String key;
    Text text;
    Button browse;
    Button clear;
    String initValue = "___obvivex.option.false";
    SelectionListener selectionListener;
    /**
     * Position of the option in optChecks, the same in every group.
     */
    int index;
  }
  
  /**
   * Asks for a new mode name and an existing mode to copy settings from. okPressed keeps the
   * dialog open with an error message when the name is blank or already listed.
   */
  private class AddModeDialog
    extends Dialog
  {
    private Text modeTxt;
    private Combo existingModeCmb;
    String existingMode;
    String modeName;
    
    protected AddModeDialog(Shell shell)
    {
      super(shell);
    }
    
    protected void configureShell(Shell newShell)
    {
      super.configureShell(newShell);
      newShell.setText(VresourceBundle.getString("add_mode_title") + ":");
    }
    
    protected Control createDialogArea(Composite parent)
    {
      Composite composite = (Composite)super.createDialogArea(parent);
      
      GridLayout gl = new GridLayout();
      gl.numColumns = 2;
      
      Label l = new Label(composite, 0);
      l.setText(VresourceBundle.getString("mode_name_lbl") + ":");
      this.modeTxt = new Text(composite, 2048);
      GridData gd = new GridData(768);
      this.modeTxt.setLayoutData(gd);
      
      l = new Label(composite, 0);
      l.setText(VresourceBundle.getString("copy_settings_from_lbl") + ":");
      // Lists the existing modes without "All". The first entry is preselected, so a selection
      // always exists when OK is pressed.
      this.existingModeCmb = new Combo(composite, 2056);
      for (int i = 0; i < ResourceSettingsPanel.this.modeCmb.getItemCount(); i++)
      {
        String item;
        if (!(item = ResourceSettingsPanel.this.modeCmb.getItem(i)).equals("All")) {
          this.existingModeCmb.add(item);
        }
      }
      gd = new GridData(768);
      this.existingModeCmb.setLayoutData(gd);
      this.existingModeCmb.select(0);
      this.existingMode = this.existingModeCmb.getItem(0);
      
      return composite;
    }
    
    protected void okPressed()
    {
      String str = this.modeTxt.getText().trim();
      if (str.length() == 0)
      {
        ResourceSettingsPanel.this.error(VresourceBundle.getString("insert_mode_name_msg"));
      }
      else if (this.existingModeCmb.indexOf(str) >= 0)
      {
        ResourceSettingsPanel.this.error("'" + str + "' " + VresourceBundle.getString("already_present_msg"));
      }
      else
      {
        this.modeName = str;
        this.existingMode = this.existingModeCmb.getItem(this.existingModeCmb.getSelectionIndex());
        super.okPressed();
      }
    }
  }
  
  /**
   * Lists the setting modes and adds or removes them immediately through the panel. After it
   * closes, the caller reloads the mode combo.
   */
  private class AddRemoveModeDialog
    extends Dialog
  {
    List modeList;
    Button addBtn;
    Button removeBtn;
    
    protected AddRemoveModeDialog(Shell parentShell)
    {
      super(parentShell);
    }
    
    protected void configureShell(Shell newShell)
    {
      super.configureShell(newShell);
      newShell.setText(VresourceBundle.getString("add_remove_mode_lbl"));
    }
    
    protected Control createDialogArea(Composite parent)
    {
      Composite composite = (Composite)super.createDialogArea(parent);
      
      GridLayout gl = new GridLayout();
      gl.numColumns = 2;
      composite.setLayout(gl);
      this.modeList = new List(composite, 2052);
      GridData gd = new GridData(1808);
      gd.widthHint = 200;
      gd.heightHint = 150;
      gd.verticalSpan = 3;
      
      this.modeList.setLayoutData(gd);
      this.addBtn = new Button(composite, 8);
      this.addBtn.setText(VresourceBundle.getString("add_lbl"));
      this.addBtn.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent e)
        {
          ResourceSettingsPanel.AddModeDialog d = new ResourceSettingsPanel.AddModeDialog(ResourceSettingsPanel.AddRemoveModeDialog.this.getShell());
          if (d.open() == 0)
          {
            // The new mode is registered and copied before its group is built, so createControl
            // reads the copied values. Without a resource (new project) the values are copied
            // between the groups, so the new group is built first.
            ResourceSettingsPanel.this.addSettingMode(ResourceSettingsPanel.this.resource, d.modeName);
            ResourceSettingsPanel.AddRemoveModeDialog.this.modeList.add(d.modeName);
            ResourceSettingsPanel.ModeFieldsGroup mfg = new ModeFieldsGroup();
            if (ResourceSettingsPanel.this.resource == null) {
              mfg.createControl(d.modeName);
            }
            ResourceSettingsPanel.this.copySettingMode(d.existingMode, d.modeName, ResourceSettingsPanel.this.resource);
            if (ResourceSettingsPanel.this.resource != null) {
              mfg.createControl(d.modeName);
            }
          }
        }
      });
      this.removeBtn = new Button(composite, 8);
      this.removeBtn.setText(VresourceBundle.getString("remove_lbl"));
      this.removeBtn.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent e)
        {
          // Fixed modes, as reported by SettingMode, cannot be removed.
          if (ResourceSettingsPanel.AddRemoveModeDialog.this.modeList.getSelectionCount() == 0) {
            ResourceSettingsPanel.this.error(VresourceBundle.getString("select_item_msg"));
          } else if (SettingMode.isFixedMode(ResourceSettingsPanel.AddRemoveModeDialog.this.modeList.getSelection()[0])) {
            ResourceSettingsPanel.this.error("'" + ResourceSettingsPanel.AddRemoveModeDialog.this.modeList.getSelection()[0] + "' " + VresourceBundle.getString("cannot_rem_msg"));
          } else {
            String sel = ResourceSettingsPanel.AddRemoveModeDialog.this.modeList.getSelection()[0];
            ResourceSettingsPanel.this.removeSettingMode(ResourceSettingsPanel.this.resource, sel);
            ResourceSettingsPanel.AddRemoveModeDialog.this.modeList.remove(sel);
          }
        }
      });
      gd = new GridData();
      gd.verticalAlignment = 128;
      this.removeBtn.setLayoutData(gd);
      for (int i = 0; i < ResourceSettingsPanel.this.modeCmb.getItemCount(); i++)
      {
        String item;
        if (!(item = ResourceSettingsPanel.this.modeCmb.getItem(i)).equals("All")) {
          this.modeList.add(item);
        }
      }
      return composite;
    }
    
    /**
     * 1 is the JFace cancel button id. It is relabelled Close, and any other button, OK included,
     * is not created.
     */
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton)
    {
      if (id == 1)
      {
        label = VresourceBundle.getString("close_lbl");
        return super.createButton(parent, id, label, defaultButton);
      }
      return null;
    }
  }
  
  /**
   * Option keys that are skipped wherever options are enumerated.
   */
  private static final HashMap excludedOptions = new HashMap();
  /**
   * One font shared by the option tabs of every panel, created once on the default display.
   */
  private static Font compTabFont;
  private IProject project;
  private IResource resource;
  /**
   * Cleared by any edit. Outer code reads and sets it through the public accessors.
   */
  private boolean restoredDefaults;
  /**
   * Set when the current mode is changed through the dialog. It makes setOptionsAsPersistent write
   * the current mode for an existing resource.
   */
  private boolean modeModified;
  private PreferencePage prefPage;
  private String defOutDir;
  
  static
  {
    excludedOptions.put("-help", "-help");
    excludedOptions.put("-helpx", "-helpx");
    excludedOptions.put("-v", "-v");
    
    compTabFont = new Font(Display.getDefault(), new FontData("sansserif", 10, 0));
  }
  
  private Label modeLbl;
  private Combo modeCmb;
  private Label currModeLbl;
  private Text currModeTxt;
  private Button addRemoveModeBtn;
  private Button changeCurrModeBtn;
  /**
   * -1 until the first group meets an X option.
   */
  private int expOptTabIndex = -1;
  
  private boolean showExpOptions = ObvivexEditorPlugin.getDefault().getPreferenceStore().getBoolean("obvivex.show.xopt");
  /**
   * Mode list used when there is no resource or a store is set. For a new project, adding and
   * removing modes changes this array, and saving adds the entries after the first two to the
   * project.
   */
  private String[] newProjectSettingModes = { "Debug", "Release" };
  private String newProjectCurrentSettingMode;
  /**
   * Shared re-entry guard for checkControl across all groups.
   */
  private boolean checkingControl;
  /**
   * The group currently on top of the stack. validate works on it.
   */
  private ModeFieldsGroup currentGroup;
  private Composite modeComposite;
  private StackLayout modeCompositeLayout;
  private boolean isProject;
  private IPreferenceStore store;
  
  /**
   * Panel for editing new-project settings held in a preference store.
   */
  public ResourceSettingsPanel(Composite parent, int style, IPreferenceStore store)
  {
    this(parent, style, null, false, store);
  }
  
  /**
   * Panel for an existing resource, or for a new project when res is null.
   */
  public ResourceSettingsPanel(Composite parent, int style, IResource res, boolean isProject)
  {
    this(parent, style, res, isProject, null);
  }
  
  /**
   * Works out project and defOutDir, builds the header row and the stack, loads the mode combo,
   * then creates the "All" group followed by one group per mode, and finally shows "All". The
   * combo must be loaded before any group is created, because the "All" group reads the modes from
   * it.
   */
  private ResourceSettingsPanel(Composite parent, int style, IResource res, boolean isProject, IPreferenceStore store)
  {
    super(parent, style);
    this.isProject = isProject;
    this.store = store;
    this.resource = res;
    String currentMode = getCurrentSettingMode(this.resource);
    if (res != null) {
      // 4 is IResource.PROJECT.
      if (res.getType() == 4)
      {
        this.project = ((IProject)res);
        
        this.defOutDir = PluginUtilities.getPersistentProperty(this.project, currentMode, "-od=");
        if ((this.defOutDir == null) || (this.defOutDir.equals("___obvivex.option.false"))) {
          this.defOutDir = "output";
        }
      }
      else
      {
        this.project = res.getProject();
        this.defOutDir = PluginUtilities.getPersistentProperty(this.project, currentMode, "-od=");
        if ((this.defOutDir == null) || (this.defOutDir.equals("___obvivex.option.false"))) {
          this.defOutDir = "output";
        }
        String srcDir = PluginUtilities.getPersistentProperty(this.project, "Default", "sourcedir");
        if (srcDir == null) {
          srcDir = "source";
        }
        IContainer sourceFolder = null;
        try
        {
          sourceFolder = PluginUtilities.getSourceFolder(this.project, srcDir);
        }
        catch (CoreException e1) {}
        StringBuffer buf = new StringBuffer();
        // For a file or folder, the path of its parent folders below the source folder is
        // appended. Example: "output" with resource source/a/b/X gives "output/a/b".
        for (IContainer par = res.getParent(); (par != null) && (!par.equals(sourceFolder)); par = par.getParent()) {
          buf.insert(0, "/" + par.getName());
        }
        String outDir = this.defOutDir;
        this.defOutDir = (outDir + buf);
      }
    } else if (store != null) {
      this.project = null;
      // With a store, the output folder is that store's "-od=" value for the store's current
      // new-project mode.
      String currMode = PluginUtilities.getStringValue("obvivex.newproject.currentmode", store);
      
      this.defOutDir = PluginUtilities.getStringValue("-od=", currMode, store);
    } else {
      this.project = null;
      this.defOutDir = "output";
    }
    setLayout(new FillLayout());
    
    Group mainGrp = new Group(this, 0);
    GridLayout gl = new GridLayout();
    gl.numColumns = 6;
    mainGrp.setLayout(gl);
    
    this.modeLbl = new Label(mainGrp, 0);
    this.modeLbl.setText(VresourceBundle.getString("mode_lbl") + ":");
    this.modeCmb = new Combo(mainGrp, 2056);
    this.modeCmb.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent evt)
      {
        ResourceSettingsPanel.this.modeCmbSelchange();
      }
    });
    GridData gd = new GridData();
    gd.widthHint = 200;
    this.modeCmb.setLayoutData(gd);
    this.addRemoveModeBtn = new Button(mainGrp, 8);
    this.addRemoveModeBtn.setImage(ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/addremovemode.gif"));
    
    this.addRemoveModeBtn.setToolTipText(VresourceBundle.getString("add_remove_mode_lbl"));
    this.addRemoveModeBtn.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent evt)
      {
        new ResourceSettingsPanel.AddRemoveModeDialog(ResourceSettingsPanel.this.getShell()).open();
        // The combo is reloaded, keeping its selection, and the top group is refreshed to match
        // modes added or removed in the dialog.
        ResourceSettingsPanel.this.loadModeCmb(null);
        ResourceSettingsPanel.this.modeCmbSelchange();
      }
    });
    this.addRemoveModeBtn.setEnabled(isProject);
    
    this.currModeLbl = new Label(mainGrp, 0);
    this.currModeLbl.setText(VresourceBundle.getString("curr_mode_lbl") + ":");
    
    gd = new GridData();
    gd.horizontalIndent = 50;
    this.currModeLbl.setLayoutData(gd);
    this.currModeTxt = new Text(mainGrp, 2048);
    this.currModeTxt.setEditable(false);
    gd = new GridData();
    gd.widthHint = 200;
    gd.horizontalAlignment = 16384;
    this.currModeTxt.setLayoutData(gd);
    
    this.changeCurrModeBtn = new Button(mainGrp, 8);
    this.changeCurrModeBtn.setImage(ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/change.gif"));
    
    this.changeCurrModeBtn.setToolTipText(VresourceBundle.getString("change_lbl"));
    this.changeCurrModeBtn.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent evt)
      {
        // "All" appears exactly once in the combo, so the array of other modes has one slot fewer.
        String[] items = ResourceSettingsPanel.this.modeCmb.getItems();
        String[] modes = new String[items.length - 1];
        int j = 0;
        for (int i = 0; i < items.length; i++) {
          if (!items[i].equals("All")) {
            modes[(j++)] = items[i];
          }
        }
        String name = ResourceSettingsPanel.this.resource != null ? ResourceSettingsPanel.this.resource.getName() : "Compile/Runtime options";
        SetCurrentModeDialog d = new SetCurrentModeDialog(ResourceSettingsPanel.this.getShell(), name, modes, ResourceSettingsPanel.this.currModeTxt.getText());
        String selMode = d.openDialog();
        if ((selMode != null) && (!selMode.equals(ResourceSettingsPanel.this.currModeTxt.getText())))
        {
          // For an existing resource, only modeModified records the change, and
          // setOptionsAsPersistent writes it. For a new project or a store, the mode is also kept
          // in a field.
          ResourceSettingsPanel.this.setCurrentSettingMode(ResourceSettingsPanel.this.resource, selMode);
          ResourceSettingsPanel.this.restoredDefaults = false;
          ResourceSettingsPanel.this.modeModified = true;
          
          ResourceSettingsPanel.this.loadModeCmb(selMode);
          ResourceSettingsPanel.this.modeCmbSelchange();
        }
      }
    });
    this.modeComposite = new Composite(mainGrp, 0);
    gd = new GridData(1808);
    gd.horizontalSpan = 6;
    this.modeComposite.setLayoutData(gd);
    this.modeCompositeLayout = new StackLayout();
    this.modeComposite.setLayout(this.modeCompositeLayout);
    
    String currMode = getCurrentSettingMode(this.resource);
    loadModeCmb(currMode);
    ModeFieldsGroup mfg = new ModeFieldsGroup();
    mfg.createControl("All");
    String[] modes = getSettingModes(this.resource);
    for (int m = 0; m < modes.length; m++)
    {
      mfg = new ModeFieldsGroup();
      mfg.createControl(modes[m]);
    }
    // Index 0 is "All", so the panel opens on the merged view, whatever mode loadModeCmb selected.
    this.modeCmb.select(0);
    modeCmbSelchange();
  }
  
  /**
   * Brings the chosen mode's group to the top and carries over the selected main tab and
   * compiler-option tab, so switching modes keeps the same page.
   */
  private void modeCmbSelchange()
  {
    String mode = this.modeCmb.getItem(this.modeCmb.getSelectionIndex());
    ModeFieldsGroup old = this.currentGroup;
    this.currentGroup = ((ModeFieldsGroup)this.modeComposite.getData(mode));
    if (old != null)
    {
      this.currentGroup.mainTab.setSelection(old.mainTab.getSelectionIndex());
      this.currentGroup.compOptTabPane.setSelection(old.compOptTabPane.getSelectionIndex());
    }
    this.modeCompositeLayout.topControl = this.currentGroup.composite;
    this.modeComposite.layout();
  }
  
  /**
   * A store, when given, receives the write and the resource is ignored. Otherwise the value goes
   * to the resource's persistent properties.
   */
  private static void setProperty(IResource resource, String mode, String propName, String propValue, IPreferenceStore store)
  {
    if (store != null) {
      PluginUtilities.setStringValue(propName, mode, propValue, store);
    } else {
      PluginUtilities.setPersistentProperty(resource, mode, propName, propValue);
    }
  }
  
  /**
   * With no resource, reads the store, or returns null when there is none. With a resource, reads
   * its persistent property and, if findInProject is set and the value is null, the project's.
   */
  private static String getProperty(IResource res, String mode, String propName, boolean findInProject, IPreferenceStore store)
  {
    String result;
    if (res == null)
    {
      if (store != null) {
        result = PluginUtilities.getStringValue(propName, mode, store);
      } else {
        result = null;
      }
    }
    else
    {
      result = PluginUtilities.getPersistentProperty(res, mode, propName);
      if ((result == null) && (findInProject) && (res.getProject() != null)) {
        result = PluginUtilities.getPersistentProperty(res.getProject(), mode, propName);
      }
    }
    return result;
  }
  
  /**
   * Returns the first source format option stored as the true marker for mode, or null if none is.
   */
  private static String getFormatOption(IResource res, String mode, boolean findInProject, IPreferenceStore store)
  {
    String result = null;
    for (int i = 0; i < PluginUtilities.SOURCE_FORMAT_OPTIONS.length; i++)
    {
      String val = getProperty(res, mode, PluginUtilities.SOURCE_FORMAT_OPTIONS[i], findInProject, store);
      if ((val != null) && (val.equals("___obvivex.option.true")))
      {
        result = PluginUtilities.SOURCE_FORMAT_OPTIONS[i];
        break;
      }
    }
    return result;
  }
  
  /**
   * Rebuilds the combo with "All" first, then the modes. It selects the requested mode, or the
   * previous selection when mode is null, or the first item when nothing is selected. When the
   * mode is not listed, it is replaced by "Debug" and the combo is searched again. The chosen name
   * also fills the current-mode text.
   */
  private void loadModeCmb(String mode)
  {
    if (mode == null)
    {
      int selIdx = this.modeCmb.getSelectionIndex();
      if (selIdx >= 0) {
        mode = this.modeCmb.getItem(selIdx);
      } else if (this.modeCmb.getItemCount() > 0) {
        mode = this.modeCmb.getItem(0);
      }
    }
    this.modeCmb.removeAll();
    String[] modes = getSettingModes(this.resource);
    int selIdx = -1;
    this.modeCmb.add("All");
    for (int i = 0; i < modes.length; i++)
    {
      this.modeCmb.add(modes[i]);
      if (modes[i].equals(mode)) {
        // Offset by one because "All" occupies index 0.
        selIdx = i + 1;
      }
    }
    if (selIdx < 0)
    {
      mode = "Debug";
      for (int i = 0; i < this.modeCmb.getItemCount(); i++) {
        if (this.modeCmb.getItem(i).equals(mode))
        {
          selIdx = i + 1;
          break;
        }
      }
    }
    this.modeCmb.select(selIdx);
    this.currModeTxt.setText(mode);
  }
  
  /**
   * A store or a missing resource uses the in-memory list. Otherwise the resource's modes are
   * read, falling back to the project's, and "Default" is dropped.
   */
  private String[] getSettingModes(IResource res)
  {
    if ((this.store != null) || (res == null)) {
      return this.newProjectSettingModes;
    }
    ArrayList al = new ArrayList();
    String[] modes = PluginUtilities.getSettingModes(res);
    if ((modes == null) && (res.getProject() != null)) {
      modes = PluginUtilities.getSettingModes(res.getProject());
    }
    for (int i = 0; i < modes.length; i++) {
      if (!modes[i].equals("Default")) {
        al.add(modes[i]);
      }
    }
    String[] result = new String[al.size()];
    al.toArray(result);
    return result;
  }
  
  /**
   * Fallback chain: resource, then project, then the store's new-project mode or the in-memory
   * choice, then the plugin's stored new-project mode.
   */
  private String getCurrentSettingMode(IResource res)
  {
    String result = null;
    if (res != null)
    {
      result = PluginUtilities.getCurrentSettingMode(res);
      if ((result == null) && (res.getProject() != null)) {
        result = PluginUtilities.getCurrentSettingMode(res.getProject());
      }
    }
    else if (this.store != null)
    {
      result = PluginUtilities.getStringValue("obvivex.newproject.currentmode", this.store);
    }
    else
    {
      result = this.newProjectCurrentSettingMode;
    }
    if (result == null) {
      result = ObvivexEditorPlugin.getStringFromStore("obvivex.newproject.currentmode");
    }
    return result;
  }
  
  /**
   * With a store this does nothing. With a resource the mode is persisted. Otherwise the mode is
   * appended to the in-memory list unless it is already there.
   */
  private void addSettingMode(IResource res, String mode)
  {
    if (this.store != null) {
      return;
    }
    if (res != null)
    {
      PluginUtilities.addSettingMode(mode, res);
    }
    else
    {
      boolean found = false;
      int i = 0;
      while ((i < this.newProjectSettingModes.length) && (!found))
      {
        found = this.newProjectSettingModes[i].equals(mode);i++;
      }
      if (!found)
      {
        String[] tmp = this.newProjectSettingModes;
        this.newProjectSettingModes = new String[tmp.length + 1];
        
        System.arraycopy(tmp, 0, this.newProjectSettingModes, 0, tmp.length);
        this.newProjectSettingModes[tmp.length] = mode;
      }
    }
  }
  
  /**
   * Reacts to folder changes reported by a new-project page. "copydir" replaces the old folder in
   * each single-mode "-sp=" list and puts the new one first. Example: "a;old;b" with new "new"
   * gives "new;a;b". "listdir", "errsdir" and "outdir" set "-lo=", "-eo=" and "-od=" in every
   * group. "outdir" also sets the run working directory.
   */
  public void propertyChange(PropertyChangeEvent evt)
  {
    String propName = evt.getPropertyName();
    String oldVal = evt.getOldValue().toString();
    String newVal = evt.getNewValue().toString();
    if (propName.equals("obvivex.newproject.copydir"))
    {
      String[] items = this.modeCmb.getItems();
      for (int i = 0; i < items.length; i++)
      {
        ModeFieldsGroup mfg = (ModeFieldsGroup)this.modeComposite.getData(items[i]);
        if ((mfg != null) && (!mfg.isAll())) {
          for (int j = 0; j < mfg.optChecks.length; j++)
          {
            PropGroup pg = (PropGroup)mfg.optChecks[j].getData();
            if (pg.key.equals("-sp="))
            {
              String val = pg.text.getText();
              StringTokenizer stn = new StringTokenizer(val, File.pathSeparator);
              StringBuffer newSpVal = new StringBuffer();
              while (stn.hasMoreTokens())
              {
                String tk = stn.nextToken();
                if (!tk.equals(oldVal))
                {
                  if (newSpVal.length() > 0) {
                    newSpVal.append(File.pathSeparator);
                  }
                  newSpVal.append(tk);
                }
              }
              if (newSpVal.length() > 0) {
                newSpVal.insert(0, newVal + File.pathSeparator);
              } else {
                newSpVal.append(newVal);
              }
              pg.text.setText(newSpVal.toString());
              break;
            }
          }
        }
      }
    }
    else
    {
      if (propName.equals("obvivex.newproject.listdir"))
      {
        String[] items = this.modeCmb.getItems();
        for (int i = 0; i < items.length; i++)
        {
          ModeFieldsGroup mfg = (ModeFieldsGroup)this.modeComposite.getData(items[i]);
          if (mfg != null) {
            for (int j = 0; j < mfg.optChecks.length; j++)
            {
              PropGroup pg = (PropGroup)mfg.optChecks[j].getData();
              if (pg.key.equals("-lo="))
              {
                pg.text.setText(newVal);
                break;
              }
            }
          }
        }
        return;
      }
      if (propName.equals("obvivex.newproject.errsdir"))
      {
        String[] items = this.modeCmb.getItems();
        for (int i = 0; i < items.length; i++)
        {
          ModeFieldsGroup mfg = (ModeFieldsGroup)this.modeComposite.getData(items[i]);
          if (mfg != null) {
            for (int j = 0; j < mfg.optChecks.length; j++)
            {
              PropGroup pg = (PropGroup)mfg.optChecks[j].getData();
              if (pg.key.equals("-eo="))
              {
                pg.text.setText(newVal);
                break;
              }
            }
          }
        }
        return;
      }
      if (propName.equals("obvivex.newproject.outdir"))
      {
        String[] items = this.modeCmb.getItems();
        for (int i = 0; i < items.length; i++)
        {
          ModeFieldsGroup mfg = (ModeFieldsGroup)this.modeComposite.getData(items[i]);
          if (mfg != null)
          {
            for (int j = 0; j < mfg.optChecks.length; j++)
            {
              PropGroup pg = (PropGroup)mfg.optChecks[j].getData();
              if (pg.key.equals("-od="))
              {
                pg.text.setText(newVal);
                break;
              }
            }
            mfg.runGroup.setWorkingDirectory(newVal);
          }
        }
        return;
      }
    }
  }
  
  /**
   * Only recorded in a field when there is no resource or a store is set. An existing resource
   * persists the mode through modeModified instead.
   */
  private void setCurrentSettingMode(IResource res, String mode)
  {
    if ((res != null) && (this.store == null)) {
      return;
    }
    this.newProjectCurrentSettingMode = mode;
  }
  
  public boolean isRestoredDefaults()
  {
    return this.restoredDefaults;
  }
  
  public void setRestoredDefaults(boolean restoredDefaults)
  {
    this.restoredDefaults = restoredDefaults;
  }
  
  /**
   * With a store this does nothing. With a resource the stored settings are copied through
   * PluginUtilities, before the new group is built. Without one, widget values are copied from
   * group to group, so both groups must already be registered on modeComposite.
   */
  private void copySettingMode(String existingMode, String newMode, IResource res)
  {
    if (this.store != null) {
      return;
    }
    if (res == null)
    {
      ModeFieldsGroup from = (ModeFieldsGroup)this.modeComposite.getData(existingMode);
      ModeFieldsGroup to = (ModeFieldsGroup)this.modeComposite.getData(newMode);
      
      to.classpathGroup.init(from.classpathGroup.getObvivexJar(), from.classpathGroup.getClasspath());
      
      to.environmentGroup.init(from.environmentGroup.getEnvironmentVariables(), from.environmentGroup.getAppendEnvironment());
      
      to.runGroup.init(from.runGroup.getSystemProperties(), from.runGroup.getArguments(), from.runGroup.getWorkingDirectory(), this.project);
      
      to.configExtPPBtn.setSelection(from.configExtPPBtn.getSelection());
      to.currOptTxt.removeModifyListener(to.currOptTxtModList);
      to.currOptTxt.setText(from.currOptTxt.getText());
      to.currOptTxt.addModifyListener(to.currOptTxtModList);
      
      to.showExpBtn.setSelection(from.showExpBtn.getSelection());
      to.ppEnv = from.ppEnv;
      to.ppProgramTxt.setText(from.ppProgramTxt.getText());
      to.useExtPPChk.setSelection(from.useExtPPChk.getSelection());
      to.configExtPPBtn.setEnabled(from.configExtPPBtn.isEnabled());
      
      to.rcGenClass = from.rcGenClass;
      to.rcGenError = from.rcGenError;
      to.rcGenListing = from.rcGenListing;
      to.rcHost = from.rcHost;
      to.rcPort = from.rcPort;
      to.rcPPList = from.rcPPList;
      to.remoteCompilerTxt.setText(from.remoteCompilerTxt.getText());
      to.useRemoteCompilerChk.setSelection(from.useRemoteCompilerChk.getSelection());
      to.configRemoteCompilerBtn.setEnabled(from.configRemoteCompilerBtn.isEnabled());
      
      to.optMap.clear();
      to.optMap.putAll(from.optMap);
      // Slots of options that are not shown stay null in both groups and are skipped.
      for (int i = 0; i < from.optChecks.length; i++)
      {
        if (from.optChecks[i] == null) {
          continue;
        }
        // Relies on index i naming the same option in both groups, which createControl guarantees.
        to.optChecks[i].setSelection(from.optChecks[i].getSelection());
        PropGroup gTo = (PropGroup)to.optChecks[i].getData();
        PropGroup gFrom = (PropGroup)from.optChecks[i].getData();
        if (gFrom.text != null) {
          gTo.text.setText(gFrom.text.getText());
        }
      }
    }
    else
    {
      PluginUtilities.copySettingMode(existingMode, newMode, res);
    }
  }
  
  /**
   * Removes the mode from storage or from the in-memory list, then disposes its group and
   * unregisters it. With a store it returns before touching any group.
   */
  private void removeSettingMode(IResource res, String mode)
  {
    if (this.store != null) {
      return;
    }
    if (res != null)
    {
      PluginUtilities.removeSettingMode(mode, res);
    }
    else
    {
      int idx = -1;
      int i = 0;
      while ((i < this.newProjectSettingModes.length) && (idx == -1))
      {
        if (this.newProjectSettingModes[i].equals(mode)) {
          idx = i;
        }
        i++;
      }
      if (idx >= 0)
      {
        // Example: removing "Release" (idx 1) from ["Debug", "Release", "Test"] copies [0,1) and
        // [2,3), giving ["Debug", "Test"].
        String[] tmp = this.newProjectSettingModes;
        this.newProjectSettingModes = new String[tmp.length - 1];
        if (idx > 0) {
          System.arraycopy(tmp, 0, this.newProjectSettingModes, 0, idx);
        }
        if (idx < tmp.length - 1) {
          System.arraycopy(tmp, idx + 1, this.newProjectSettingModes, idx, tmp.length - idx - 1);
        }
      }
    }
    ModeFieldsGroup mfg = (ModeFieldsGroup)this.modeComposite.getData(mode);
    mfg.composite.dispose();
    this.modeComposite.setData(mode, null);
  }
  
  /**
   * For "-sp=", a first dialog chooses between project folders (return 1) and a filesystem
   * directory (return 2). Other keys go straight to project folders. Cancelling gives an empty
   * array.
   */
  private String[] getSelectedPath(String key)
  {
    if (key.equals("-sp="))
    {
      FolderSelectionTypeDialog fstd = new FolderSelectionTypeDialog(getShell(), "Select Folder", this.project);
      
      fstd.open();
      if (fstd.getReturnValue() == 1) {
        return getSelectedProjectPath();
      }
      if (fstd.getReturnValue() == 2)
      {
        DirectoryDialog dd = new DirectoryDialog(getShell());
        String dir = dd.open();
        if (dir != null) {
          return new String[] { dir };
        }
      }
      return new String[0];
    }
    return getSelectedProjectPath();
  }
  
  /**
   * Returns the chosen folders as OS paths relative to the project, with the project segment
   * removed. Example: /proj/src/copy gives "src/copy" on Unix-like systems.
   */
  private String[] getSelectedProjectPath()
  {
    FolderSelectionDialog fsd = new FolderSelectionDialog(getShell(), VresourceBundle.getString("select_fld_title"), VresourceBundle.getString("select_folder_desc"), true, this.project);
    try
    {
      fsd.setInput(this.project);
    }
    catch (Exception ex)
    {
      PluginUtilities.log(ex);
    }
    fsd.open();
    IStructuredSelection sel = fsd.getSelection();
    if (sel != null)
    {
      String[] result = new String[sel.size()];
      int i = 0;
      for (Iterator it = sel.iterator(); it.hasNext();)
      {
        result[i] = ((IContainer)it.next()).getFullPath().removeFirstSegments(1).toOSString();
        
        i++;
      }
      return result;
    }
    return new String[0];
  }
  
  /**
   * Greys out the header row and the group registered under combo item 0, which loadModeCmb always
   * makes "All".
   */
  void disableAll()
  {
    this.modeComposite.setEnabled(false);
    this.addRemoveModeBtn.setEnabled(false);
    this.changeCurrModeBtn.setEnabled(false);
    this.currModeTxt.setEnabled(false);
    this.currModeLbl.setEnabled(false);
    this.modeLbl.setEnabled(false);
    this.modeCmb.setEnabled(false);
    
    ModeFieldsGroup mfg = (ModeFieldsGroup)this.modeComposite.getData(this.modeCmb.getItem(0));
    mfg.disableAll();
  }
  
  /**
   * Without a project nothing is checked. Otherwise only the group on screen is validated.
   */
  public String validate()
  {
    if (this.project == null) {
      return null;
    }
    return this.currentGroup.validate();
  }
  
  /**
   * Every separator-split entry other than "/" must exist as a project-relative path. For "-sp="
   * an existing filesystem directory is also accepted. Any exception while checking an entry is
   * reported as a missing folder. Returns the first message, or null.
   */
  public static String validateOpt(IProject project, String key, String opt)
  {
    if (project == null) {
      return null;
    }
    StringTokenizer st = new StringTokenizer(opt, File.pathSeparator);
    while (st.hasMoreTokens())
    {
      String tk = st.nextToken();
      if (!tk.equals("/")) {
        try
        {
          Path path = new Path(tk);
          if (!project.exists(path))
          {
            if (key.equals("-sp="))
            {
              File f = new File(tk);
              if ((!f.exists()) || (!f.isDirectory())) {
                return VresourceBundle.getString("folder_not_exist_msg") + ": '" + tk + "'";
              }
            }
            else
            {
              return VresourceBundle.getString("folder_not_exist_msg") + ": '" + tk + "'";
            }
          }
        }
        catch (Exception ex)
        {
          return VresourceBundle.getString("folder_not_exist_msg") + ": '" + tk + "'";
        }
      }
    }
    return null;
  }
  
  /**
   * Shows msg in a modal box titled like the panel's shell.
   */
  void error(String msg)
  {
    MessageBox mb = new MessageBox(getShell(), 33);
    mb.setText(getShell().getText());
    mb.setMessage(msg);
    mb.open();
  }
  
  /**
   * With no resource nothing is saved. Folders are not created.
   */
  public void setOptionsAsPersistent()
  {
    if (this.resource != null) {
      setOptionsAsPersistent(this.resource, false);
    }
  }
  
  /**
   * Saves the current mode first, then each single-mode group's changes. With a store, the mode is
   * put into the store. For a new project it goes into the new resource, and for an existing
   * resource only when changed. The mode list from getSettingModes never includes "All".
   */
  public void setOptionsAsPersistent(IResource res, boolean createDir)
  {
    if (this.store != null)
    {
      this.store.setValue("obvivex.newproject.currentmode", this.currModeTxt.getText());
    }
    else if (this.resource == null)
    {
      if ((res instanceof IProject))
      {
        // The loop starts at 2, so only modes added after the first two entries of the initial
        // list are registered on the new project.
        int i = 2;
        for (; i < this.newProjectSettingModes.length; i++) {
          PluginUtilities.addSettingMode(this.newProjectSettingModes[i], res);
        }
        if (this.newProjectCurrentSettingMode != null)
        {
          PluginUtilities.setCurrentSettingMode(this.newProjectCurrentSettingMode, res);
        }
        else
        {
          PluginUtilities.setCurrentSettingMode(ObvivexEditorPlugin.getStringFromStore("obvivex.newproject.currentmode"), res);
        }
      }
      else
      {
        // For a file or folder of a new project, the chosen mode is written only when it differs
        // from the project's current mode.
        String sm = PluginUtilities.getCurrentSettingMode(res.getProject());
        if ((this.newProjectCurrentSettingMode != null) && (!this.newProjectCurrentSettingMode.equals(sm)))
        {
          PluginUtilities.setCurrentSettingMode(this.newProjectCurrentSettingMode, res);
        }
      }
    }
    else if (this.modeModified)
    {
      PluginUtilities.setCurrentSettingMode(this.currModeTxt.getText(), res);
    }
    String[] modes = getSettingModes(res);
    for (int m = 0; m < modes.length; m++)
    {
      ModeFieldsGroup mfg = (ModeFieldsGroup)this.modeComposite.getData(modes[m]);
      if (mfg != null) {
        mfg.setOptionsAsPersistent(res, createDir);
      }
    }
  }
  
  public void setPreferencePage(PreferencePage pp)
  {
    this.prefPage = pp;
  }
  
  /**
   * Restores defaults in every mode's group, then reloads the combo on the default current mode.
   * That is the project's mode for a file or folder, the store default for a store, and otherwise
   * the plugin store value. modeModified is cleared, so saving does not rewrite the current mode.
   */
  void restoreProjectDefaults()
  {
    String[] modes = getSettingModes(this.project);
    for (int m = 0; m < modes.length; m++)
    {
      ModeFieldsGroup mfg = (ModeFieldsGroup)this.modeComposite.getData(modes[m]);
      mfg.restoreProjectDefaults();
    }
    String currMode;
    if ((this.resource != null) && (this.resource != this.project)) {
      currMode = PluginUtilities.getCurrentSettingMode(this.project);
    } else if (this.store != null) {
      currMode = this.store.getDefaultString("obvivex.newproject.currentmode");
    } else {
      currMode = PluginUtilities.getStringValue("obvivex.newproject.currentmode", ObvivexEditorPlugin.getDefault().getPreferenceStore());
    }
    loadModeCmb(currMode);
    modeCmbSelchange();
    this.modeModified = false;
  }
}
