/*
 * Builds the editor preference page. Field editors bound to the plug-in's preference store cover
 * tab width, space insertion, folding, reconciling, hover tooltips and the horizontal ruler, and a
 * hand-built editor handles two comma-separated tab-stop lists, one per source format. Both lists
 * are held as widget data on the tab list, keyed by their preference names, so the combo only
 * switches which one is shown while the other keeps its pending edits. Each add or delete rewrites
 * the shown format's string at once, but nothing reaches the store until performOk, and
 * performDefaults swaps in defaults without storing them.
 */
package com.obvivex.plugins.editor.preferences;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;

import java.util.StringTokenizer;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

public class EditorPreferencePage extends
        PreferencePage implements IWorkbenchPreferencePage { //NO_UCD
    
    public static final String rcsid =                                //NO_UCD 
            "$Id: EditorPreferencePage.java,v 1.3 2008/07/04 14:45:20 jdoe Exp $";

    /**
     * Field editors for single preferences; each is loaded from the store in createContents and
     * written back only in performOk.
     */
    private BooleanFieldEditor foldingFE;
    private BooleanFieldEditor reconcilingFE;
    private BooleanFieldEditor showTooltipMouseHoverFE;
    private BooleanFieldEditor insertSpacesFE;
    private BooleanFieldEditor showHRuler;
    private StringFieldEditor tabWidthFE;
    /**
     * Index 0 is ANSI and any other index is Terminal; loadList and createString both depend on
     * this mapping.
     */
    private Combo sourceFormatCmb;    
    private Text newTabTxt;
    /**
     * Shows the tab stops of the selected format, one number per item, and also carries both
     * formats' comma strings as data keyed by preference name.
     */
    private List tabList;
    /**
     * Upper bound for a new tab stop; Add ignores any value outside 1 through this bound.
     */
    private static int MAX_TAB_STOP = 317;
    private Button addTabBtn;
    private Button deleteTabBtn;
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
     */
    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        composite.setLayout(gl);
        
        Composite lnkGroup = new Composite(composite,SWT.NONE);
        TableWrapLayout twl = new TableWrapLayout();
        lnkGroup.setLayout(twl);
        // The text is parsed as form markup, with tags on and URL expansion off, so the link is
        // declared inside the resource string.
        FormText ft = new FormText(lnkGroup,SWT.NONE);
        TableWrapData twd = new TableWrapData(128);
        twd.colspan=1;
        ft.setLayoutData(twd);
        ft.setText(VresourceBundle.getString("text_editor_lnk"), true, false);
        ft.addHyperlinkListener(
                new HyperlinkAdapter() {
                    // The cast requires the page's container to be a workbench preference
                    // container; the link opens the general text editor page of the same dialog
                    // and passes it no data.
                    public void linkActivated(HyperlinkEvent e) {
                        ((IWorkbenchPreferenceContainer)getContainer()).openPage("org.eclipse.ui.preferencePages.GeneralTextEditor", null);
                    }
                }
        );

        Group tabGrp = new Group(composite,SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        tabGrp.setLayoutData(gd);               
        gl = new GridLayout();
        tabGrp.setLayout(gl);
        tabGrp.setText ("Tabs");        
        // Each field editor gets its own composite because a field editor installs its own grid
        // layout on its parent.
        Composite comp = new Composite(tabGrp, SWT.NONE);
        tabWidthFE = new StringFieldEditor(
                "obvivex.tabwidth",
                VresourceBundle.getString("tab_width_lbl"), 
                comp);
        tabWidthFE.setPage(this);
        tabWidthFE.setPreferenceStore(getPreferenceStore());
        // The store must be set before load, which copies the current value into the control;
        // setPage lets the editor report to this page.
        tabWidthFE.load();
        gd = new GridData();
        gd.widthHint = 200;
        comp.setLayoutData(gd);
        comp = new Composite(tabGrp,SWT.NONE);
        insertSpacesFE = new BooleanFieldEditor(
                "obvivex.insertspaces",
                VresourceBundle.getString("insert_spaces_lbl"), 
                comp);
        insertSpacesFE.setPage(this);
        insertSpacesFE.setPreferenceStore(getPreferenceStore());
        insertSpacesFE.load();
        Composite sourceFormatCmp = new Composite(tabGrp,SWT.NONE);
        gl= new GridLayout();
        gl.numColumns = 2;
        sourceFormatCmp.setLayout(gl);
        Label l = new Label(sourceFormatCmp, SWT.NONE);
        l.setText(VresourceBundle.getString("src_format_lbl"));
        sourceFormatCmb = new Combo(sourceFormatCmp,SWT.BORDER | SWT.READ_ONLY);
        sourceFormatCmb.add("ANSI");
        sourceFormatCmb.add("Terminal");
        // Programmatic selection fires no selection event, so the first list is filled by the
        // explicit loadList call further down.
        sourceFormatCmb.select(0);        
        sourceFormatCmb.addSelectionListener(new SelectionAdapter() {
           public void widgetSelected(SelectionEvent e) {
               // Shows the other format's list from its widget data; nothing has to be saved first
               // because every edit has already rewritten that data.
               loadList();
           }
        });
        Composite addTabCmp = new Composite(tabGrp,SWT.NONE);
        gl= new GridLayout();
        gl.numColumns = 2;
        addTabCmp.setLayout(gl);
        gd = new GridData(GridData.FILL_BOTH);
        addTabCmp.setLayoutData(gd);
        newTabTxt = new Text(addTabCmp,SWT.BORDER);
        gd = new GridData();
        gd.widthHint = 50;
        gd.horizontalAlignment = SWT.END;
        newTabTxt.setLayoutData(gd);
        newTabTxt.addVerifyListener(new VerifyListener(){
           public void verifyText(VerifyEvent e) {
               // Rejects any inserted text that does not parse as an int, so typing a letter or a
               // lone minus sign is blocked while a digit passes; empty text, as from a deletion,
               // is always let through.
               if (e.text.length() > 0) {
                       try {
                           Integer.parseInt(e.text);
                       } catch (NumberFormatException ex) {
                           e.doit = false;
                    }
               }
           }
        });
        addTabBtn = new Button(addTabCmp, SWT.PUSH);        
        addTabBtn.setText("Add");
        addTabBtn.addSelectionListener(new SelectionAdapter(){
           public void widgetSelected(SelectionEvent e) {
               if (newTabTxt.getText().length() > 0) {
                   try {
                       int newtabstop = Integer.parseInt(newTabTxt.getText());
                       // A pasted negative number gets past the verify listener but is dropped
                       // here, as is zero or anything above MAX_TAB_STOP.
                       if (newtabstop < 1 || newtabstop > MAX_TAB_STOP) return;
                       int idx;
                       // Finds the insert position in the ascending list: with items 4, 8, 16 and
                       // new value 10 the loop breaks at index 2 because 16 > 10, giving 4, 8, 10,
                       // 16; a value of 20 ends with idx equal to the count and is appended; an
                       // equal item is a duplicate and returns with no change.
                       for (idx = 0 ; idx < tabList.getItemCount(); idx++) {
                           int tabstop = Integer.parseInt(tabList.getItem(idx));
                           if (tabstop == newtabstop) return;
                           if (tabstop > newtabstop) break;                           
                       }
                       if (idx < tabList.getItemCount()) {
                           tabList.add(newTabTxt.getText(), idx);
                       } else {
                           tabList.add(newTabTxt.getText());
                       }
                       // Writes the edited list back into the selected format's data string.
                       createString();
                   } catch (NumberFormatException e1) {
                       // not a valid number: ignore
                   }
               }
           }
        });
        // Created after the Add listener that uses it; the listener reads the field only on a
        // click, by which time it is set.
        tabList = new List(addTabCmp, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
        gd = new GridData();
        gd.heightHint = 150;
        gd.widthHint = 50;
        tabList.setLayoutData(gd);
        // Both formats' strings must be in widget data before loadList reads the selected one; a
        // key missing from the store falls back to its default.
        loadProp("obvivex.tabs.ansi");
        loadProp("obvivex.tabs.terminal");
        loadList();
        deleteTabBtn = new Button(addTabCmp, SWT.PUSH);
        deleteTabBtn.setText("Delete");
        deleteTabBtn.addSelectionListener(new SelectionAdapter(){
           public void widgetSelected(SelectionEvent e) {
               // With no selection the index is -1 and nothing is removed.
               if (tabList.getSelectionIndex() >= 0) {
                   tabList.remove(tabList.getSelectionIndex());
                   createString();
               }
           }
        });
        gd = new GridData();
        gd.verticalAlignment = SWT.TOP;
        deleteTabBtn.setLayoutData(gd);   
        Group miscGrp = new Group(composite,SWT.NONE);
        miscGrp.setText("Miscellaneous");               
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        miscGrp.setLayoutData(gd);
        miscGrp.setLayout(new GridLayout());
        comp = new Composite(miscGrp, SWT.NONE);
        foldingFE = new BooleanFieldEditor(
                "obvivex.folding.enabled",
                VresourceBundle.getString("en_folding_lbl"), 
                comp);
        foldingFE.setPage(this);
        foldingFE.setPreferenceStore(getPreferenceStore());
        foldingFE.load();
        comp = new Composite(miscGrp, SWT.NONE);
        reconcilingFE = new BooleanFieldEditor(
                "obvivex.reconciling.enabled",
                VresourceBundle.getString("en_reconc_lbl"), 
                comp);
        reconcilingFE.setPage(this);
        reconcilingFE.setPreferenceStore(getPreferenceStore());
        reconcilingFE.load();
        comp = new Composite(miscGrp, SWT.NONE);
        showTooltipMouseHoverFE = new BooleanFieldEditor(
                "obvivex.showtooltipmousehover.enabled",
                VresourceBundle.getString("show_tooltip_mh_lbl"), 
                comp);
        showTooltipMouseHoverFE.setPage(this);
        showTooltipMouseHoverFE.setPreferenceStore(getPreferenceStore());
        showTooltipMouseHoverFE.load();
        comp = new Composite(miscGrp, SWT.NONE);
        showHRuler = new BooleanFieldEditor(
                "obvivex.showhruler",
                VresourceBundle.getString("show_h_ruler_lbl"), 
                comp);
        showHRuler.setPage(this);
        showHRuler.setPreferenceStore(getPreferenceStore());
        showHRuler.load();
        return composite;
    }
    
    /**
     * Copies one tab-stop string into the list's widget data, preferring the stored value and
     * otherwise the default.
     */
    private void loadProp(String propName) {
        IPreferenceStore store = getPreferenceStore();
        if (store.contains(propName)) {
            tabList.setData(propName,store.getString(propName));
        } else {
            tabList.setData(propName,store.getDefaultString(propName));
        }
    }
    /**
     * Unlike loadProp, always takes the default, discarding both the stored value and any pending
     * edits.
     */
    private void loadDefault(String propName) {
        IPreferenceStore store = getPreferenceStore();
        tabList.setData(propName,store.getDefaultString(propName));
    }
    private void loadList() {
        if (sourceFormatCmb.getSelectionIndex() == 0) {
            loadList("obvivex.tabs.ansi");
        } else {
            loadList("obvivex.tabs.terminal");
        }
    }
    /**
     * Replaces the visible items with the comma tokens of the key's data; StringTokenizer skips
     * empty tokens, so "4,,8" gives two items and an empty string clears the list.
     */
    private void loadList(String propName) {
        String propValue = (String)tabList.getData(propName);
        StringTokenizer st = new StringTokenizer(propValue, ",");
        tabList.removeAll();
        while (st.hasMoreTokens()) {
            tabList.add(st.nextToken());
        }
    }
    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
     */
    public void init(IWorkbench workbench) {
        // Every field editor and the tab-stop loaders read this store, so it has to be set before
        // createContents runs.
        setPreferenceStore(ObvivexEditorPlugin.getDefault().getPreferenceStore());
    }
    private void createString() {
        if (sourceFormatCmb.getSelectionIndex() == 0) {
            createString("obvivex.tabs.ansi");
        } else {
            createString("obvivex.tabs.terminal");
        }
    }
    /**
     * Joins the items with commas, so items 4, 8 and 10 become "4,8,10"; an empty list is kept as
     * an empty string.
     */
    private void createString(String propName) {
        if (tabList.getItemCount() > 0) {
            StringBuffer buf = new StringBuffer(tabList.getItem(0));
            for (int i = 1; i < tabList.getItemCount(); i++) {
                buf.append(",").append(tabList.getItem(i));
            }
            tabList.setData(propName,buf.toString());
        } else {
            tabList.setData(propName,"");
        }
    }
    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.PreferencePage#performOk()
     */
    @Override
    public boolean performOk() {
        // Field editors write their control values; the two tab-stop strings come from widget
        // data, so the format not currently shown is saved too.
        foldingFE.store();
        showHRuler.store();
        reconcilingFE.store();
        tabWidthFE.store();
        insertSpacesFE.store();
        showTooltipMouseHoverFE.store();
        getPreferenceStore().setValue("obvivex.tabs.ansi",(String)tabList.getData("obvivex.tabs.ansi"));
        getPreferenceStore().setValue("obvivex.tabs.terminal",(String)tabList.getData("obvivex.tabs.terminal"));
        // The base implementation returns true, letting the dialog accept the page.
        return super.performOk();
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
     */
    @Override
    protected void performDefaults() {
        // loadDefault only shows defaults; the store changes only once performOk runs.
        foldingFE.loadDefault();
        showHRuler.loadDefault();
        reconcilingFE.loadDefault();
        tabWidthFE.loadDefault();
        insertSpacesFE.loadDefault();
        showTooltipMouseHoverFE.loadDefault();
        // Both formats are reset before the visible list is refreshed for whichever format is
        // selected.
        loadDefault("obvivex.tabs.ansi");
        loadDefault("obvivex.tabs.terminal");
        loadList();               
    }
}
