/*
 * Preference page for editor coloring that lets the user set on/off switches and per-element
 * colors, which are written to the editor plugin's preference store when OK is pressed. init
 * copies the three switches and a fixed set of RGB colors from the store into fields and a
 * key-to-color map, and createContents then builds two groups, each with a checkbox, a tree of
 * elements and a background/foreground color editor pair. Selecting a tree node calls
 * updateEditors, which points the pair at that element's preference key and shows the cached
 * color, while color-selector listeners write edits back into the map. performOk copies the map
 * and switches into the store and repaints the active editor, and performDefaults resets them from
 * store defaults.
 */
package com.obvivex.plugins.editor.preferences;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 *  Dialog page for syntax coloring preferences
 */
@SuppressWarnings("unchecked")
public class SyntaxColoringPreferencePage extends PreferencePage implements
        IWorkbenchPreferencePage {
	/**
	 * RCS ID.
	 */
	public static final String rcsid = "$Id: SyntaxColoringPreferencePage.java,v 1.3 2008/02/27 14:45:02 devuser Exp $";

    /**
     * Working copy of every color preference, keyed by preference name with RGB values, filled by
     * init and by the color-selector listeners. It is the only place the four shared color
     * editors' values are kept; performOk writes each entry to the store and performDefaults
     * overwrites each value with the store default.
     */
    private Map colorMap = new HashMap();

    /**
     * The two source-format editors and the two syntax-highlighting editors are never loaded from
     * or stored to the store directly; load() keeps renaming them to the key of the selected
     * element, and their values pass through colorMap.
     */
    private ColorFieldEditor sourceFormatBgEditor;

    private ColorFieldEditor sourceFormatFgEditor;

    private ColorFieldEditor syntaxHltBgEditor;

    private ColorFieldEditor syntaxHltFgEditor;

    /**
     * Unlike the four shared editors, this one is tied to a single fixed key, so it uses the field
     * editor's own load(), loadDefault() and store().
     */
    private ColorFieldEditor verticalLinesFgEditor;

    /**
     * These composites are the parents handed to setEnabled, because a ColorFieldEditor enables or
     * disables its label and button through the composite it was created in.
     */
    private Composite sourceFormatColorGrp;

    private Composite syntaxHltColorGrp;

    private Composite verticalLinesFgEditorCmp;

    private BooleanFieldEditor sourceFormatEnEditor;

    private BooleanFieldEditor syntaxHltEnEditor;

    private BooleanFieldEditor showVerticalLinesEditor;

    private Tree sourceFormatTree;

    private Tree syntaxHltTree;

    /**
     * Mirror the three checkboxes; init fills them before any widget exists, createContents uses
     * them for the initial enabled state, and performOk writes them to the store.
     */
    private boolean syntaxHltEnabled;

    private boolean sourceFormatEnabled;

    private boolean showVerticalLines;

    /**
     * Tree-node data for group headers, where no color applies; updateEditors falls to its default
     * branch for it and disables both editors.
     */
    private static final int NONE = -1;

    /**
     * Element codes stored as TreeItem data and switched on in updateEditors; codes 1 to 4 and 13
     * appear only in the source-format tree, 5 to 12 only in the syntax tree.
     */
    private static final int SEQUENCE_NUMBER = 1;

    private static final int INDICATOR_AREA = 2;

    private static final int AREA_A = 3;

    private static final int AREA_B = 4;

    private static final int COMMENTS = 5;

    private static final int KEYWORDS = 6;

    private static final int STRINGS = 7;

    private static final int NUMBERS = 8;

    private static final int STATEMENTS = 9;

    private static final int LEVEL_NUMBER = 10;

    private static final int FIGURATIVE_CONST = 11;

    private static final int DBG_CURRENT_LINE = 12;

    private static final int IDENTIFICATION_AREA = 13;

    /**
     * Set on each tree selection; the switch in updateEditors reads it.
     */
    private int currElement;


    /**
     * Create the dialog contents
     */
    protected Control createContents(Composite parent) {

        // Single-column grid, so the two groups stack vertically; each group has a two-column grid
        // with the tree on the left and the color composite on the right.
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        composite.setLayout(gl);

        Group sourceFormatGrp = new Group(composite, SWT.NONE);
        sourceFormatGrp.setText(VresourceBundle.getString("src_format_lbl"));

        gl = new GridLayout();
        gl.numColumns = 2;
        sourceFormatGrp.setLayout(gl);

        // enable source format coloring checkbox
        Composite sourceFormatEnEditorCmp = new Composite(sourceFormatGrp, SWT.NONE);
        // The checkbox sits in its own composite so that a two-column span can be set on it,
        // putting it above the tree and the color editors.
        sourceFormatEnEditor = new BooleanFieldEditor(
                "obvivex.sourceformat.enabled", VresourceBundle
                        .getString("src_format_en_lbl"), sourceFormatEnEditorCmp);
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        sourceFormatEnEditorCmp.setLayoutData(gd);
        sourceFormatEnEditor.setPage(this);
        sourceFormatEnEditor.setPreferenceStore(getPreferenceStore());
        // Loaded before the change listener is attached, so reading the stored value does not run
        // the listener while the color editors it touches are still unassigned.
        sourceFormatEnEditor.load();

        // the tree to choose the section on which to apply coloring
        sourceFormatTree = new Tree(sourceFormatGrp, SWT.BORDER);
        // Each item's data is a boxed element code, so the cast holds for every node, including
        // the group headers that carry NONE; true routes the edit to the source-format editor
        // pair.
        sourceFormatTree.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateEditors(((Integer) e.item.getData()).intValue(), true);
            }
        });
        gd = new GridData();
        gd.widthHint = 250;
        gd.heightHint = 150;
        sourceFormatTree.setLayoutData(gd);

        // listener to enable/disable the two editors and the tree
        sourceFormatEnEditor.setPropertyChangeListener(new IPropertyChangeListener() {
            // Refers to the color editors and composite assigned further down this method, so it
            // must not fire before createContents finishes; it keeps the tree and both editors in
            // step with the checkbox.
            public void propertyChange(PropertyChangeEvent event) {
                sourceFormatEnabled = sourceFormatEnEditor.getBooleanValue();
                sourceFormatTree.setEnabled(sourceFormatEnabled);
                sourceFormatBgEditor.setEnabled(sourceFormatEnabled,
                        sourceFormatColorGrp);
                sourceFormatFgEditor.setEnabled(sourceFormatEnabled,
                        sourceFormatColorGrp);
                TreeItem[] sel = sourceFormatTree.getSelection();
                // On re-enabling, setEnabled above would have turned on both editors, so the
                // current selection is replayed to disable again whichever one the element has no
                // color for.
                if (sourceFormatEnabled && sel.length > 0)
                    updateEditors(((Integer) sel[0].getData()).intValue(), true);
            }
        });

        // tree enabled only if source format coloring is enabled
        sourceFormatTree.setEnabled(sourceFormatEnabled);

        // Under the ANSI root, each child's text gives its column range and its data gives the
        // element code; the root carries NONE.
        TreeItem ansi = new TreeItem(sourceFormatTree, SWT.NONE);

        ansi.setText("ANSI");
        ansi.setData(new Integer(NONE));

        TreeItem seqNum = new TreeItem(ansi, SWT.NONE);
        seqNum.setText("Sequence number [columns 1-6]");
        seqNum.setData(new Integer(SEQUENCE_NUMBER));

        TreeItem indArea = new TreeItem(ansi, SWT.NONE);
        indArea.setText("Indicator area [columns 7]");
        indArea.setData(new Integer(INDICATOR_AREA));

        TreeItem areaA = new TreeItem(ansi, SWT.NONE);
        areaA.setText("Area A [columns 8-11]");
        areaA.setData(new Integer(AREA_A));

        TreeItem areaB = new TreeItem(ansi, SWT.NONE);
        areaB.setText("Area B [columns 12-72]");
        areaB.setData(new Integer(AREA_B));

        TreeItem idenArea = new TreeItem(ansi, SWT.NONE);
        idenArea.setText("Identification area [columns 73-80]");
        idenArea.setData(new Integer(IDENTIFICATION_AREA));

        // The Terminal children reuse the ANSI codes INDICATOR_AREA, AREA_A and AREA_B, so both
        // nodes of a pair edit the same preference key; a color set under Terminal Area A also
        // shows under ANSI Area A.
        TreeItem terminal = new TreeItem(sourceFormatTree, SWT.NONE);

        terminal.setText("Terminal");
        terminal.setData(new Integer(NONE));

        indArea = new TreeItem(terminal, SWT.NONE);
        indArea.setText("Indicator area [column 1]");
        indArea.setData(new Integer(INDICATOR_AREA));

        areaA = new TreeItem(terminal, SWT.NONE);
        areaA.setText("Area A [columns 2-5]");
        areaA.setData(new Integer(AREA_A));

        areaB = new TreeItem(terminal, SWT.NONE);
        areaB.setText("Area B [columns 6-EOL]");
        areaB.setData(new Integer(AREA_B));

        sourceFormatColorGrp = new Composite(sourceFormatGrp, SWT.NONE);

        gd = new GridData();
        gd.heightHint = 100;
        gd.widthHint = 180;
        gd.verticalAlignment = SWT.TOP;
        sourceFormatColorGrp.setLayoutData(gd);
        gl = new GridLayout();
        gl.numColumns = 2;
        sourceFormatColorGrp.setLayout(gl);

        // background and foreground color editors
        sourceFormatBgEditor = new ColorFieldEditor("NONE", VresourceBundle
                .getString("background_lbl")
                + ":", sourceFormatColorGrp);
        // The editor starts with the preference name "NONE" and gets a real key only when
        // updateEditors runs load() for a tree selection.
        sourceFormatBgEditor.setPage(this);
        sourceFormatBgEditor.setPreferenceStore(getPreferenceStore());
        // Records each color pick under whatever key the editor was last pointed at, which is how
        // edits reach colorMap and later the store.
        sourceFormatBgEditor.getColorSelector().addListener(
                new IPropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent event) {
                        colorMap.put(sourceFormatBgEditor.getPreferenceName(),
                                sourceFormatBgEditor.getColorSelector()
                                        .getColorValue());
                    }
                });

        sourceFormatFgEditor = new ColorFieldEditor("NONE", VresourceBundle
                .getString("foreground_lbl")
                + ":", sourceFormatColorGrp);
        sourceFormatFgEditor.setPage(this);
        sourceFormatFgEditor.setPreferenceStore(getPreferenceStore());
        sourceFormatFgEditor.getColorSelector().addListener(
                new IPropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent event) {
                        colorMap.put(sourceFormatFgEditor.getPreferenceName(),
                                sourceFormatFgEditor.getColorSelector()
                                        .getColorValue());
                    }
                });

        // Initial state follows the flag read in init; no tree node is selected yet.
        sourceFormatBgEditor.setEnabled(sourceFormatEnabled,
                sourceFormatColorGrp);
        sourceFormatFgEditor.setEnabled(sourceFormatEnabled,
                sourceFormatColorGrp);

        // show vertical lines checkbox
        Composite showVerticalLinesEditorCmp = new Composite(sourceFormatGrp,
                SWT.NONE);
        // This checkbox switches the vertical line color editor below on and off and is saved
        // through the showVerticalLines field, not through the field editor.
        showVerticalLinesEditor = new BooleanFieldEditor(
                "obvivex.syntaxcoloring.showareadelimiterlines", VresourceBundle
                        .getString("show_vertical_lines_lbl"),
                showVerticalLinesEditorCmp);
        showVerticalLinesEditor.setPage(this);
        showVerticalLinesEditor.setPreferenceStore(getPreferenceStore());
        showVerticalLinesEditor.load();
        // Refers to the editor and composite created just below; load() above ran before this
        // listener was attached.
        showVerticalLinesEditor.setPropertyChangeListener(new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                showVerticalLines = showVerticalLinesEditor.getBooleanValue();
                verticalLinesFgEditor.setEnabled(showVerticalLines,
                        verticalLinesFgEditorCmp);
            }
        });

        // vertical lines color
        verticalLinesFgEditorCmp = new Composite(sourceFormatGrp, SWT.NONE);
        gl = new GridLayout();
        gl.numColumns = 2;
        verticalLinesFgEditorCmp.setLayout(gl);

        // Bound to its real key from the start, so load() reads the stored color directly and
        // performOk saves it with store().
        verticalLinesFgEditor = new ColorFieldEditor(
                "obvivex.syntaxcoloring.areadelimiterlinescolor",
                VresourceBundle.getString("foreground_lbl") + ":",
                verticalLinesFgEditorCmp);
        verticalLinesFgEditor.setPage(this);
        verticalLinesFgEditor.setPreferenceStore(getPreferenceStore());
        verticalLinesFgEditor.load();
        verticalLinesFgEditor.setEnabled(showVerticalLines,
                verticalLinesFgEditorCmp);

        // syntax highlighting
        Group syntaxHltGrp = new Group(composite, SWT.NONE);
        syntaxHltGrp.setText(VresourceBundle.getString("syntax_high_lbl"));

        gl = new GridLayout();
        gl.numColumns = 2;
        syntaxHltGrp.setLayout(gl);

        // enable syntax highlighting checkbox
        Composite syntaxHltEnEditorCmp = new Composite(syntaxHltGrp, SWT.NONE);
        // Same pattern as the source-format group: load before attaching the listener, then a
        // two-column span so the checkbox sits above the tree.
        syntaxHltEnEditor = new BooleanFieldEditor(
                "obvivex.syntaxhighlighting.enabled", VresourceBundle
                        .getString("syntax_high_en_lbl"), syntaxHltEnEditorCmp);
        syntaxHltEnEditor.setPage(this);
        syntaxHltEnEditor.setPreferenceStore(getPreferenceStore());
        syntaxHltEnEditor.load();
        gd = new GridData();
        gd.horizontalSpan = 2;
        syntaxHltEnEditorCmp.setLayoutData(gd);

        // the tree to choose the element on which to apply coloring
        syntaxHltTree = new Tree(syntaxHltGrp, SWT.BORDER);
        // false sends the selection to the syntax-highlighting editor pair.
        syntaxHltTree.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateEditors(((Integer) e.item.getData()).intValue(), false);
            }
        });
        gd = new GridData();
        gd.widthHint = 250;
        gd.heightHint = 150;
        syntaxHltTree.setLayoutData(gd);

        // listener to enable/disable the two editors and the tree
        syntaxHltEnEditor.setPropertyChangeListener(new IPropertyChangeListener() {
            // Mirrors the source-format listener; replaying the selection turns off the editor the
            // element does not use, for example the background for Keywords.
            public void propertyChange(PropertyChangeEvent event) {
                syntaxHltEnabled = syntaxHltEnEditor.getBooleanValue();
                syntaxHltTree.setEnabled(syntaxHltEnabled);
                syntaxHltBgEditor.setEnabled(syntaxHltEnabled,
                        syntaxHltColorGrp);
                syntaxHltFgEditor.setEnabled(syntaxHltEnabled,
                        syntaxHltColorGrp);
                TreeItem[] sel = syntaxHltTree.getSelection();
                if (syntaxHltEnabled && sel.length > 0)
                    updateEditors(((Integer) sel[0].getData()).intValue(), false);
            }
        });

        // tree enabled only if syntax highlighting is enabled
        syntaxHltTree.setEnabled(syntaxHltEnabled);

        // A flat list with no group nodes, so each item maps straight to an element code; labels
        // come from the resource bundle, unlike the fixed English source-format labels.
        TreeItem comments = new TreeItem(syntaxHltTree, SWT.NONE);

        comments.setText(VresourceBundle.getString("comments_lbl"));
        comments.setData(new Integer(COMMENTS));

        TreeItem keywords = new TreeItem(syntaxHltTree, SWT.NONE);

        keywords.setText(VresourceBundle.getString("keywords_lbl"));
        keywords.setData(new Integer(KEYWORDS));

        TreeItem strings = new TreeItem(syntaxHltTree, SWT.NONE);

        strings.setText(VresourceBundle.getString("str_const_lbl"));
        strings.setData(new Integer(STRINGS));

        TreeItem numbers = new TreeItem(syntaxHltTree, SWT.NONE);

        numbers.setText(VresourceBundle.getString("num_const_lbl"));
        numbers.setData(new Integer(NUMBERS));

        TreeItem stmts = new TreeItem(syntaxHltTree, SWT.NONE);

        stmts.setText(VresourceBundle.getString("statements_lbl"));
        stmts.setData(new Integer(STATEMENTS));

        TreeItem levNum = new TreeItem(syntaxHltTree, SWT.NONE);

        levNum.setText(VresourceBundle.getString("level_numbers_lbl"));
        levNum.setData(new Integer(LEVEL_NUMBER));

        TreeItem figConst = new TreeItem(syntaxHltTree, SWT.NONE);

        figConst.setText(VresourceBundle.getString("fig_const_lbl"));
        figConst.setData(new Integer(FIGURATIVE_CONST));

        TreeItem dbgCl = new TreeItem(syntaxHltTree, SWT.NONE);

        dbgCl.setText(VresourceBundle.getString("dbg_curr_line_lbl"));
        dbgCl.setData(new Integer(DBG_CURRENT_LINE));

        // colors for the selected element
        syntaxHltColorGrp = new Composite(syntaxHltGrp, SWT.NONE);

        gd = new GridData();
        gd.heightHint = 100;
        gd.widthHint = 180;
        gd.verticalAlignment = SWT.TOP;
        syntaxHltColorGrp.setLayoutData(gd);
        gl = new GridLayout();
        gl.numColumns = 2;
        syntaxHltColorGrp.setLayout(gl);

        // background and foreground color editors
        syntaxHltBgEditor = new ColorFieldEditor("NONE", VresourceBundle
                .getString("background_lbl")
                + ":", syntaxHltColorGrp);
        // Like the source-format pair, it starts as "NONE" and is renamed per selection by load().
        syntaxHltBgEditor.setPage(this);
        syntaxHltBgEditor.setPreferenceStore(getPreferenceStore());

        // Each listener reads the editor's current preference name at event time, so it writes to
        // the key of the currently selected element.
        syntaxHltBgEditor.getColorSelector().addListener(
                new IPropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent event) {
                        colorMap.put(syntaxHltBgEditor.getPreferenceName(),
                                syntaxHltBgEditor.getColorSelector()
                                        .getColorValue());
                    }
                });

        syntaxHltFgEditor = new ColorFieldEditor("NONE", VresourceBundle
                .getString("foreground_lbl")
                + ":", syntaxHltColorGrp);
        syntaxHltFgEditor.setPage(this);
        syntaxHltFgEditor.setPreferenceStore(getPreferenceStore());

        syntaxHltFgEditor.getColorSelector().addListener(
                new IPropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent event) {
                        colorMap.put(syntaxHltFgEditor.getPreferenceName(),
                                syntaxHltFgEditor.getColorSelector()
                                        .getColorValue());
                    }
                });

        // Initial enablement follows the flag loaded in init, so it is right when createContents
        // runs after init.
        syntaxHltBgEditor.setEnabled(syntaxHltEnabled, syntaxHltColorGrp);
        syntaxHltFgEditor.setEnabled(syntaxHltEnabled, syntaxHltColorGrp);

        // The caller owns this composite; the fields keep the widgets reachable for the listeners,
        // performOk and performDefaults.
        return composite;
    }


    /**
     * Maps an element code to the keys it uses and enables only the matching editors. For example,
     * selecting Area A gives element 3 and sourceFormat true, so the source-format background
     * editor is pointed at the area A background key and shows the cached color, and the
     * foreground editor is disabled.
     */
    private void updateEditors(int element, boolean sourceFormat) {
        currElement = element;

        // for elements not used in syntax coloring
        // the editor is disabled
        switch (currElement) {
        // Column areas have only a background color here, so the foreground editor is always
        // disabled for them.
        case SEQUENCE_NUMBER:
            loadBackground(
                    "obvivex.syntaxcoloring.sequencenumber.background",
                    sourceFormat);
            unloadForeground(sourceFormat);
            break;
        case INDICATOR_AREA:
            loadBackground(
                    "obvivex.syntaxcoloring.indicatorarea.background",
                    sourceFormat);
            unloadForeground(sourceFormat);
            break;
        case AREA_A:
            loadBackground("obvivex.syntaxcoloring.areaa.background",
                    sourceFormat);
            unloadForeground(sourceFormat);
            break;
        case AREA_B:
            loadBackground("obvivex.syntaxcoloring.areab.background",
                    sourceFormat);
            unloadForeground(sourceFormat);
            break;
        // Token kinds such as comments and keywords have only a foreground color, so the
        // background editor is turned off.
        case COMMENTS:
            unloadBackground(sourceFormat);
            loadForeground("obvivex.syntaxcoloring.comments.foreground",
                    sourceFormat);
            break;
        case KEYWORDS:
            unloadBackground(sourceFormat);
            loadForeground("obvivex.syntaxcoloring.keywords.foreground",
                    sourceFormat);
            break;
        case STRINGS:
            unloadBackground(sourceFormat);
            loadForeground("obvivex.syntaxcoloring.strings.foreground",
                    sourceFormat);
            break;
        case NUMBERS:
            unloadBackground(sourceFormat);
            loadForeground("obvivex.syntaxcoloring.numbers.foreground",
                    sourceFormat);
            break;
        case STATEMENTS:
            unloadBackground(sourceFormat);
            loadForeground("obvivex.syntaxcoloring.statements.foreground",
                    sourceFormat);
            break;
        case LEVEL_NUMBER:
            unloadBackground(sourceFormat);
            loadForeground("obvivex.syntaxcoloring.levelnumber.foreground",
                    sourceFormat);
            break;
        case FIGURATIVE_CONST:
            unloadBackground(sourceFormat);
            loadForeground("obvivex.syntaxcoloring.figurativeconst.foreground",
                    sourceFormat);
            break;
        // The only element with both colors; it sits in the syntax tree, so both syntax editors
        // are loaded, one after the other.
        case DBG_CURRENT_LINE:
            loadForeground(
                    "obvivex.syntaxcoloring.debugcurrentline.foreground",
                    sourceFormat);
            loadBackground(
                    "obvivex.syntaxcoloring.debugcurrentline.background",
                    sourceFormat);
            break;
        case IDENTIFICATION_AREA:
            loadBackground(
                    "obvivex.syntaxcoloring.identificationarea.background",
                    sourceFormat);
            unloadForeground(sourceFormat);
            break;
        // Reached for group headers (NONE) and any unknown code; both editors are disabled, and
        // their preference names keep the last element's key.
        default:
            unloadBackground(sourceFormat);
            unloadForeground(sourceFormat);
        }
    }


    /**
     * load the foreground editor with proper information for the selected
     * element
     * 
     * @param propName
     *            name of the preference to set up
     * @param sourceFormat
     *            true if the element is in the Source format tree
     */
    private void loadForeground(String propName, boolean sourceFormat) {
        // Selects the editor pair and composite for the tree the selection came from, then
        // delegates to load().
        if (sourceFormat)
            load(sourceFormatFgEditor, propName, sourceFormatColorGrp);
        else
            load(syntaxHltFgEditor, propName, syntaxHltColorGrp);
    }


    /**
     * load the background editor with proper information for the selected
     * element
     * 
     * @param propName
     *            name of the preference to set up
     * @param sourceFormat
     *            true if the element is in the Source format tree
     */
    private void loadBackground(String propName, boolean sourceFormat) {
        // Same dispatch as loadForeground, for the background editor.
        if (sourceFormat)
            load(sourceFormatBgEditor, propName, sourceFormatColorGrp);
        else
            load(syntaxHltBgEditor, propName, syntaxHltColorGrp);
    }


    /**
     * Retargets a shared color editor to propName and shows the color cached under it. Each key
     * updateEditors passes here is seeded in colorMap by init, so rgb is one of those cached
     * values.
     */
    private void load(ColorFieldEditor editor, String propName, Composite colorGrp) {
        RGB rgb = (RGB) colorMap.get(propName);

        // The editor is enabled and renamed before the color is set, so a listener running on the
        // new value would file it under propName, not the old key.
        editor.setEnabled(true, colorGrp);
        editor.setPreferenceName(propName);

        // Shows the value from colorMap, not the store, so picks made earlier in this dialog and
        // not yet applied are still seen.
        editor.getColorSelector().setColorValue(rgb);
    }


    /**
     * Disables without changing the preference name or the color; the map entry for that key is
     * left as is.
     */
    private void unloadForeground(boolean sourceFormat) {
        if (sourceFormat)
            sourceFormatFgEditor.setEnabled(false, sourceFormatColorGrp);
        else
            syntaxHltFgEditor.setEnabled(false, syntaxHltColorGrp);
    }


    /**
     * Background counterpart of unloadForeground.
     */
    private void unloadBackground(boolean sourceFormat) {
        if (sourceFormat)
            sourceFormatBgEditor.setEnabled(false, sourceFormatColorGrp);
        else
            syntaxHltBgEditor.setEnabled(false, syntaxHltColorGrp);
    }


    /**
     * @see IWorkbenchPreferencePage#init(IWorkbench)
     */
    public void init(IWorkbench workbench) {
        // Runs before createContents in the workbench page lifecycle, which is why the flags and
        // colorMap are ready when the widgets are built.
        IPreferenceStore store = ObvivexEditorPlugin.getDefault()
                .getPreferenceStore();
        setPreferenceStore(store);

        // Each switch uses the stored value if the key has one, otherwise the store's default for
        // that key.
        if (store.contains("obvivex.syntaxhighlighting.enabled"))
            syntaxHltEnabled = store
                    .getBoolean("obvivex.syntaxhighlighting.enabled");
        else
            syntaxHltEnabled = store
                    .getDefaultBoolean("obvivex.syntaxhighlighting.enabled");

        if (store.contains("obvivex.sourceformat.enabled"))
            sourceFormatEnabled = store.getBoolean("obvivex.sourceformat.enabled");
        else
            sourceFormatEnabled = store
                    .getDefaultBoolean("obvivex.sourceformat.enabled");

        if (store.contains("obvivex.syntaxcoloring.showareadelimiterlines"))
            showVerticalLines = store
                    .getBoolean("obvivex.syntaxcoloring.showareadelimiterlines");
        else
            showVerticalLines = store
                    .getDefaultBoolean("obvivex.syntaxcoloring.showareadelimiterlines");

        // Seeds colorMap with every color key the page reads or writes; performOk and
        // performDefaults walk exactly these entries.
        colorMap.put("obvivex.syntaxcoloring.areaa.background",
                PreferenceConverter.getColor(store,
                        "obvivex.syntaxcoloring.areaa.background"));
        // The area foreground keys are loaded here, but no tree selection opens a foreground
        // editor for an area, so these entries are only written back unchanged or reset to
        // defaults.
        colorMap.put("obvivex.syntaxcoloring.areaa.foreground",
                PreferenceConverter.getColor(store,
                        "obvivex.syntaxcoloring.areaa.foreground"));
        colorMap.put("obvivex.syntaxcoloring.areab.background",
                PreferenceConverter.getColor(store,
                        "obvivex.syntaxcoloring.areab.background"));
        colorMap.put("obvivex.syntaxcoloring.areab.foreground",
                PreferenceConverter.getColor(store,
                        "obvivex.syntaxcoloring.areab.foreground"));
        colorMap.put("obvivex.syntaxcoloring.indicatorarea.background",
                PreferenceConverter.getColor(store,
                        "obvivex.syntaxcoloring.indicatorarea.background"));
        colorMap.put("obvivex.syntaxcoloring.indicatorarea.foreground",
                PreferenceConverter.getColor(store,
                        "obvivex.syntaxcoloring.indicatorarea.foreground"));
        colorMap.put("obvivex.syntaxcoloring.identificationarea.background",
                PreferenceConverter.getColor(store,
                        "obvivex.syntaxcoloring.identificationarea.background"));
        colorMap.put("obvivex.syntaxcoloring.identificationarea.foreground",
                PreferenceConverter.getColor(store,
                        "obvivex.syntaxcoloring.identificationarea.foreground"));
        colorMap.put("obvivex.syntaxcoloring.sequencenumber.background",
                PreferenceConverter.getColor(store,
                        "obvivex.syntaxcoloring.sequencenumber.background"));
        colorMap.put("obvivex.syntaxcoloring.sequencenumber.foreground",
                PreferenceConverter.getColor(store,
                        "obvivex.syntaxcoloring.sequencenumber.foreground"));
        colorMap.put("obvivex.syntaxcoloring.comments.foreground",
                PreferenceConverter.getColor(store,
                        "obvivex.syntaxcoloring.comments.foreground"));
        colorMap.put("obvivex.syntaxcoloring.strings.foreground",
                PreferenceConverter.getColor(store,
                        "obvivex.syntaxcoloring.strings.foreground"));
        colorMap.put("obvivex.syntaxcoloring.numbers.foreground",
                PreferenceConverter.getColor(store,
                        "obvivex.syntaxcoloring.numbers.foreground"));
        colorMap.put("obvivex.syntaxcoloring.statements.foreground",
                PreferenceConverter.getColor(store,
                        "obvivex.syntaxcoloring.statements.foreground"));
        colorMap.put("obvivex.syntaxcoloring.keywords.foreground",
                PreferenceConverter.getColor(store,
                        "obvivex.syntaxcoloring.keywords.foreground"));
        colorMap.put("obvivex.syntaxcoloring.levelnumber.foreground",
                PreferenceConverter.getColor(store,
                        "obvivex.syntaxcoloring.levelnumber.foreground"));
        colorMap.put("obvivex.syntaxcoloring.figurativeconst.foreground",
                PreferenceConverter.getColor(store,
                        "obvivex.syntaxcoloring.figurativeconst.foreground"));
        colorMap.put("obvivex.syntaxcoloring.debugcurrentline.background",
                PreferenceConverter.getColor(store,
                        "obvivex.syntaxcoloring.debugcurrentline.background"));
        colorMap.put("obvivex.syntaxcoloring.debugcurrentline.foreground",
                PreferenceConverter.getColor(store,
                        "obvivex.syntaxcoloring.debugcurrentline.foreground"));

    }


    /**
     * Change preferences
     * 
     * @see PreferencePage#performOk()
     */
    public boolean performOk() {

        // Assigned inside the loop call itself, so the same key is used for both the store key and
        // the map lookup in that call.
        String key;

        // Writes every cached color to the store, whether or not the user changed it.
        for (Iterator keys = colorMap.keySet().iterator(); keys.hasNext();)
            PreferenceConverter.setValue(getPreferenceStore(), key = keys
                    .next().toString(), (RGB) colorMap.get(key));

        // The switches are written from the fields the checkbox listeners keep, not by calling
        // store() on the boolean field editors.
        getPreferenceStore().setValue("obvivex.sourceformat.enabled",
                sourceFormatEnabled);
        getPreferenceStore().setValue("obvivex.syntaxhighlighting.enabled",
                syntaxHltEnabled);
        getPreferenceStore().setValue(
        		"obvivex.syntaxcoloring.showareadelimiterlines",
                showVerticalLines);
        // The line color editor keeps its value in the field editor itself, so it must be stored
        // explicitly.
        verticalLinesFgEditor.store();

        // Only an active ObvivexEditor is repainted. instanceof is false for null, so the null test
        // adds nothing.
        IEditorPart aEd = ObvivexEditorPlugin.getDefault().getWorkbench()
                .getActiveWorkbenchWindow().getActivePage().getActiveEditor();

        if (aEd != null && aEd instanceof ObvivexEditor) {

            // Repainting makes the new colors and switches visible without reopening the editor.
            ObvivexEditor isEd = (ObvivexEditor) aEd;
            isEd.redraw();
            isEd.refreshEditor();
        }

        // Runs after the store is updated and the editor repainted; the superclass result is what
        // gets returned to the dialog.
        return super.performOk();
    }


    /**
     * Load default preferences
     * 
     * @see PreferencePage#performDefaults()
     */
    protected void performDefaults() {

        // Each switch is reset in the field, in its checkbox and in the widgets it controls, since
        // all three are kept separately.
        sourceFormatEnabled = getPreferenceStore().getDefaultBoolean(
                "obvivex.sourceformat.enabled");
        // Resets the checkbox display to the default, together with the field set just above.
        sourceFormatEnEditor.loadDefault();
        sourceFormatTree.setEnabled(sourceFormatEnabled);
        sourceFormatBgEditor.setEnabled(sourceFormatEnabled,
                sourceFormatColorGrp);
        sourceFormatFgEditor.setEnabled(sourceFormatEnabled,
                sourceFormatColorGrp);

        syntaxHltEnabled = getPreferenceStore().getDefaultBoolean(
                "obvivex.syntaxhighlighting.enabled");
        syntaxHltEnEditor.loadDefault();
        syntaxHltTree.setEnabled(syntaxHltEnabled);
        syntaxHltBgEditor.setEnabled(syntaxHltEnabled, syntaxHltColorGrp);
        syntaxHltFgEditor.setEnabled(syntaxHltEnabled, syntaxHltColorGrp);

        showVerticalLines = getPreferenceStore()
                .getDefaultBoolean("obvivex.syntaxcoloring.showareadelimiterlines");
        showVerticalLinesEditor.loadDefault();
        // Uses the field editor's own default because this color is not held in colorMap.
        verticalLinesFgEditor.loadDefault();
        verticalLinesFgEditor.setEnabled(showVerticalLines,
                verticalLinesFgEditorCmp);

        String key;
        // Replacing values for keys that already exist does not change the map's structure, so
        // changing the map inside this key iteration is allowed by HashMap.
        for (Iterator keys = colorMap.keySet().iterator(); keys.hasNext();)
            colorMap.put(key = keys.next().toString(), PreferenceConverter
                    .getDefaultColor(getPreferenceStore(), key));

        // The superclass call comes last, after every field, widget and map value has been reset.
        super.performDefaults();
    }
}
