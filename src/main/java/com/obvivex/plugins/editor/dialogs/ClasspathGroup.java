package com.obvivex.plugins.editor.dialogs;

import com.obvivex.plugins.editor.VresourceBundle;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A widget to input the OBVIVEX_JAR and/or the Java Classpath
 */
public class ClasspathGroup {
    // widget data
    private Text isjarTxt;
    /**
     * Both values are kept in the fields as well as the widgets. This lets init() and the getters
     * work before createControl() has run.
     */
    private Text classpathTxt;
    private String obvivexJar = ""; // never null
    private String classpath = ""; // never null
    private Button browseBtn;
    // to store the shell (need it when opening a dialog)
    private Shell shell;
    // true if the values have been changed by the user
    private boolean modified; // false by default
    private Control control;
    /**
     * Turned off during init() so that setting the text fields programmatically does not mark the
     * group modified or fire a change event.
     */
    private boolean listenersEnabled = true;
    private IPropertyChangeListener propertyChangeListener;
    public static final String CLASSPATH_PROPERTY = "classpath";
    public static final String VCOBOLJAR_PROPERTY = "obvivexJar";

    /**
     * Set the input values to the ones specified, and do not notify listeners
     * 
     * @param obvivexJar
     *            if <code>null</code>, "" will be used.
     * @param classpath
     *            if <code>null</code>, "" will be used.
     */
    public void init(String obvivexJar, String classpath) {
        init(obvivexJar, classpath, false);
    }

    /**
     * Set the input values to the ones specified
     * 
     * @param obvivexJar
     *            if <code>null</code>, "" will be used.
     * @param classpath
     *            if <code>null</code>, "" will be used.
     * @param notifyChange
     *            if true, notify property change listeners
     */
    public void init(String obvivexJar, String classpath, boolean notifyChange) {
        // disable notifications temporarily
        listenersEnabled = notifyChange;
        this.obvivexJar = obvivexJar == null ? "" : obvivexJar;
        this.classpath = classpath == null ? "" : classpath;
        if (control != null) {
            initData();
        }
        // unmodified from default values
        modified = false;
        listenersEnabled = true;
    }

    public IPropertyChangeListener getPropertyChangeListener() {
        return propertyChangeListener;
    }

    public void setPropertyChangeListener(
            IPropertyChangeListener propertyChangeListener) {
        this.propertyChangeListener = propertyChangeListener;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Create the control and return it.
     * 
     * @param parent
     *            the parent composite - MUST NOT be null
     * @param gr
     *            a group instance, if null then a new group is created.
     * @return the created control
     */
    public Control createControl(Composite parent, Group gr) {
        // With a caller-supplied group, that group is expected to use a 3-column grid. This
        // matches the label, text and button layout used below.
        shell = parent.getShell();
        if (gr == null) {
            gr = new Group(parent, SWT.NONE);
            GridLayout gl = new GridLayout();
            gl.numColumns = 3;
            gr.setLayout(gl);
        }
        Label l1 = new Label(gr, SWT.NONE);
        l1.setText(VresourceBundle.getString("obvivex_library_lbl") + ":");
        isjarTxt = new Text(gr, SWT.BORDER);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        isjarTxt.setLayoutData(gd);
        browseBtn = new Button(gr, SWT.PUSH);
        gd = new GridData(SWT.FILL);
        browseBtn.setLayoutData(gd);
        browseBtn.setText(VresourceBundle.getString("browse_lbl"));
        Label l2 = new Label(gr, SWT.NONE);
        l2.setText(VresourceBundle.getString("classpath_lbl") + ":");
        classpathTxt = new Text(gr, SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        classpathTxt.setLayoutData(gd);
        // This empty label fills the third column of the classpath row, which has no browse
        // button.
        new Label(gr, SWT.NONE);
        // initData() must run before addListeners(), so that filling the fields at creation time
        // marks nothing as modified.
        initData();
        addListeners();
        control = gr;
        return gr;
    }

    private void initData() {
        classpathTxt.setText(classpath);
        isjarTxt.setText(obvivexJar);
    }

    private void addListeners() {
        classpathTxt.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (!listenersEnabled) {
                    return;
                }
                classpath = classpathTxt.getText();
                modified = true;
                if (propertyChangeListener != null) {
                    propertyChangeListener.propertyChange(new PropertyChangeEvent(
                            ClasspathGroup.this, CLASSPATH_PROPERTY, null,
                            classpath));
                }
            }
        });
        isjarTxt.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (!listenersEnabled) {
                    return;
                }
                obvivexJar = isjarTxt.getText();
                modified = true;
                if (propertyChangeListener != null) {
                    propertyChangeListener.propertyChange(new PropertyChangeEvent(
                            ClasspathGroup.this, VCOBOLJAR_PROPERTY, null,
                            obvivexJar));
                }
            }
        });
        browseBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                FileDialog fd = new FileDialog(shell, SWT.OPEN);
                fd.setFilterExtensions(new String[] { "*.jar" });
                fd.open();
                String filename = fd.getFileName();
                // nothing selected (dialog cancelled)
                if (filename == null || filename.length() == 0) {
                    return;
                }
                // This check is always true here, because null was already rejected above.
                if (filename != null) {
                    String fp = fd.getFilterPath();
                    if (fp != null) {
                        // The directory is joined with "/" on every platform, for example "C:\lib"
                        // plus "x.jar" gives "C:\lib/x.jar".
                        filename = fp + "/" + filename;
                    }
                }
                // setText also fires the modify listener, which notifies propertyChangeListener.
                // The field assignments below repeat what that listener already set.
                isjarTxt.setText(filename);
                obvivexJar = filename;
                modified = true;
            }
        });
    }

    /**
     * Get the current obvivexJar value. It is never null
     */
    public String getObvivexJar() {
        return obvivexJar;
    }

    /**
     * Get the current classpath value. It is never null
     */
    public String getClasspath() {
        return classpath;
    }

    public void setClasspath(String cp) {
        init(obvivexJar, cp);
        // init() resets modified to false, so it is set back to true after a programmatic change
        // made through a setter.
        modified = true;
    }

    public void setObvivexJar(String jar) {
        init(jar, classpath);
        modified = true;
    }
}
