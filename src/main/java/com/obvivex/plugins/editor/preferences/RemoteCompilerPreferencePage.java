/*
 * Edits a remote compiler configuration that is kept in an XML file, whose path is stored in the
 * plugin's preference store. When the page is built, load reads the file, turns its root element
 * into a RemoteCompiler, and fills the server fields, the folder fields and one PPTabGroup per
 * preprocessor. Each group is stored as widget data on ppTabContainer, keyed by its name in
 * ppList, and a StackLayout shows the group of the selected name. Every relevant edit reruns
 * validatePage, which sets the page message and validity. performOk stores the path and writes a
 * fresh XML file from the widgets; performDefaults reloads from the default path.
 */
package com.obvivex.plugins.editor.preferences;

import com.iscobol.compiler.remote.server.Option;
import com.iscobol.compiler.remote.server.PreProcessor;
import com.iscobol.compiler.remote.server.RemoteCompiler;
import com.iscobol.compiler.remote.server.Variable;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.dialogs.EnvVarDialog;
import com.obvivex.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.PopupList;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The fields hold widgets built in createContents. load, the validators and writeXmlFile read and
 * reset them directly, so none of these may run before createContents has finished building the
 * page.
 */
public class RemoteCompilerPreferencePage extends PreferencePage
		implements IWorkbenchPreferencePage {
	/**
	 * Each item is a preprocessor name and also the key under which ppTabContainer holds that
	 * preprocessor's PPTabGroup. Name lookups through indexOfPP ignore case.
	 */
	private List ppList;
	private Text hostTxt;
	private Text portTxt;
	private Text outFolderTxt;
	private Text deplFolderTxt;
	private Button cleanWhenExitBtn;
	/**
	 * topControl decides which child of ppTabContainer is visible: either a group's tab folder or
	 * the placeholder made by createEmptyTabGroup.
	 */
	private StackLayout stackLayout;
	/**
	 * Parent of every group's CTabFolder. It also serves as the name-to-group map through
	 * setData(String, Object) and getData(String).
	 */
	private Composite ppTabContainer;
	/**
	 * Not editable; its text is set only by load, so it holds either the path picked in the browse
	 * dialog or the one read from the preference store.
	 */
	private Text rcFileTxt;
	private Button rcFileBrowseBtn;
	private Button outFolderBrowseBtn;
	private Button deplFolderBrowseBtn;
	private Button addPPBtn;
	private Button removePPBtn;
	private Button renamePPBtn;
    /**
     * Modal dialog that edits one option: its text and the condition under which it is added.
     * After OK, callers read the value and If fields directly. If holds "", "listing" or "error",
     * which are the keys stored on the combo items.
     */
    static class OptionDialog extends Dialog {
           Text valueTxt;
           private String title;
           private Combo ifCmb;
           private Button addKeywordBtn;
           String value;
           String If;

           /**
            * Used for adding an option: no preset value, so the combo starts at "Always" and OK
            * stays disabled until some text is typed.
            */
           protected OptionDialog(Shell parentShell, String title) {
                  this(parentShell, title, null, null);
           }

           protected OptionDialog(Shell parentShell, String title, String value,
                         String If) {
                  super(parentShell);
                  this.title = title;
                  this.value = value;
                  this.If = If;
           }

           /**
            * The widgets are read before super.okPressed because closing the dialog disposes them.
            * The selected label is mapped back to its stored key; for example "Client requests the
            * generation of the error file" gives "error". createDialogArea always selects an item,
            * so idx is not -1 here.
            */
           public void okPressed() {
                  value = valueTxt.getText();
                  int idx = ifCmb.getSelectionIndex();
                  If = (String) ifCmb.getData(ifCmb.getItem(idx));
                  super.okPressed();
           }

           protected void configureShell(Shell newShell) {
                  super.configureShell(newShell);
                  newShell.setText(title);
           }

           /**
            * OK is enabled only while the value text is non-empty. Whitespace counts as content.
            */
           void updateOkButtonEnabledState() {
                  getButton(IDialogConstants.OK_ID).setEnabled(
                                valueTxt.getText().length() > 0);
           }

           /**
            * This is the first point at which the OK button exists. Calling here disables OK for
            * an empty add and enables it for an edit whose value is prefilled.
            */
           protected void createButtonsForButtonBar(Composite parent) {
                  super.createButtonsForButtonBar(parent);
                  updateOkButtonEnabledState();
           }

           protected Control createDialogArea(Composite parent) {
                  Composite composite = (Composite) super.createDialogArea(parent);
                  GridLayout gl = new GridLayout();
                  gl.numColumns = 3;
                  composite.setLayout(gl);
                  Label lbl = new Label(composite, SWT.NONE);
                  lbl.setText("VALUE:");
                  valueTxt = new Text(composite, SWT.BORDER);
                  GridData gd = new GridData();
                  gd.widthHint = 400;
                  valueTxt.setLayoutData(gd);
                  // Offers the placeholders that are inserted at the caret, so the user does not
                  // have to type them.
                  addKeywordBtn = new Button(composite, SWT.NONE);
                  addKeywordBtn.setText(VresourceBundle.getString("add_keyword_lbl"));
                  addKeywordBtn.addSelectionListener(new SelectionAdapter() {
                         public void widgetSelected(SelectionEvent e) {
                                PopupList list = new PopupList(valueTxt.getShell());
                                list.setItems(new String[] { "${inputfile}",
                                              "${outputfile}", "${errorfile}", "${listfile}" });
                                // The popup is anchored at the caret's screen position, in a 200
                                // by 20 rectangle.
                                Point pnt = valueTxt.toDisplay(valueTxt.getCaretLocation());
                                String opt = list.open(new Rectangle(pnt.x, pnt.y, 200, 20));
                                // open returns null when the popup closes without a choice. In
                                // that case the text is left unchanged.
                                if (opt != null && opt.length() > 0) {
                                       // Inserts at the caret rather than appending. With text "-o
                                       // " and the caret at 3, choosing ${outputfile} gives "-o
                                       // ${outputfile}".
                                       valueTxt.setText(new StringBuffer(valueTxt.getText())
                                                     .insert(valueTxt.getCaretPosition(), opt).toString());
                                }
                         }
                  });
                  lbl = new Label(composite, SWT.NONE);
                  lbl.setText("ADDED WHEN:");
                  ifCmb = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
                  // Each visible label is mapped through setData to the key that is later written
                  // as the option's "if" attribute. "Always" maps to the empty string, which
                  // writeXmlFile leaves out.
                  String item = "Always";
                  ifCmb.add(item);
                  ifCmb.setData(item, "");
                  item = "Client requests the generation of the listing file";
                  ifCmb.add(item);
                  ifCmb.setData(item, "listing");
                  item = "Client requests the generation of the error file";
                  ifCmb.add(item);
                  ifCmb.setData(item, "error");
                  gd = new GridData();
                  gd.horizontalSpan = 2;
                  gd.widthHint = 385;
                  ifCmb.setLayoutData(gd);
                  if (value != null) {
                         valueTxt.setText(value);
                  }
                  // A condition other than "listing" or "error" is shown as "Always", so
                  // confirming the dialog turns it into the empty key.
                  if (If != null && If.length() > 0) {
                         if (If.equals("listing")) {
                                ifCmb.select(1);
                         } else if (If.equals("error")) {
                                ifCmb.select(2);
                         } else {
                                ifCmb.select(0);
                         }
                  } else {
                         ifCmb.select(0);
                  }
                  // The listener is attached after the prefill with setText(value). Otherwise that
                  // setText would call updateOkButtonEnabledState while the OK button is not yet
                  // created.
                  valueTxt.addModifyListener(new ModifyListener() {
                         public void modifyText(ModifyEvent e) {
                                updateOkButtonEnabledState();
                         }
                  });
                  return composite;
           }
    }
	/**
	 * Widgets for one preprocessor, laid out in a folder with General, Options and Environment
	 * tabs. The widgets are the only state: writeXmlFile and validatePPExecNames read them
	 * directly, and no separate model is kept.
	 */
	private class PPTabGroup {
		CTabFolder tab;
		Text nameTxt;
		Text executableTxt;
		Button executableBrowseBtn;
		Text outExtTxt;
		Text lstExtTxt;
		Text errExtTxt;
		Table optTbl;
		Button addOptBtn;
		Button editOptBtn;
		Button removeOptBtn;
		Button removeAllOptBtn;
		Table varTbl;
		Button addEnvVarBtn;
		Button editEnvVarBtn;
		Button removeEnvVarBtn;
		Button removeAllEnvVarBtn;
		Button appendEnvBtn;
		Button replaceEnvBtn;
		
		/**
		 * Returns a message when the executable text does not name an existing path. An empty
		 * field gives the message too, since new File("") does not exist.
		 */
		String validate() {
			if(!new File(executableTxt.getText()).exists())
				return VresourceBundle.getString("set_valid_exec_msg");
			return null;
		}

		/**
		 * With a PreProcessor, all fields are filled from it. With a null pp and a name, only the
		 * name is set for a new group. With both null, the blank group used by createEmptyTabGroup
		 * is built.
		 */
		void createControl(Composite parent, PreProcessor pp,
				String newPPName) {
			tab = new CTabFolder(parent, SWT.BORDER);
			CTabItem general = new CTabItem(tab, SWT.NONE);
			general.setText("General");
			Composite generalCmp = new Composite(tab, SWT.NONE);
			general.setControl(generalCmp);
			GridLayout gl = new GridLayout();
			gl.numColumns = 2;
			generalCmp.setLayout(gl);
			Composite cmp1 = new Composite(generalCmp, SWT.NONE);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 2;
			cmp1.setLayoutData(gd);
			gl = new GridLayout();
			gl.numColumns = 2;
			cmp1.setLayout(gl);
			Label lbl = new Label(cmp1, SWT.NONE);
			lbl.setText(VresourceBundle.getString("name_lbl") + ":");
			nameTxt = new Text(cmp1, SWT.BORDER);
			// Read-only, so the name changes only through the Rename button, which keeps it equal
			// to this group's key in ppList.
			nameTxt.setEditable(false);
			nameTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			Group execGrp = new Group(generalCmp, SWT.NONE);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 2;
			execGrp.setLayoutData(gd);
			gl = new GridLayout();
			gl.numColumns = 2;
			gl.marginWidth = 0;
			execGrp.setLayout(gl);
			execGrp.setText(VresourceBundle.getString("executable_lbl"));
			executableTxt = new Text(execGrp, SWT.BORDER);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.widthHint = 300;
			executableTxt.setLayoutData(gd);
			executableBrowseBtn = new Button(execGrp, SWT.PUSH);
			executableBrowseBtn.setText(VresourceBundle
					.getString("browse_lbl"));
			executableBrowseBtn.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					FileDialog fd = new FileDialog(executableBrowseBtn
							.getShell(), SWT.OPEN);
					String executable = fd.open();
					if (executable != null)
						executableTxt.setText(executable);
				}
			});
			lbl = new Label(generalCmp, SWT.NONE);
			lbl.setText(VresourceBundle.getString("dflt_out_ext_lbl") + ":");
			outExtTxt = new Text(generalCmp, SWT.BORDER);
			gd = new GridData();
			gd.widthHint = 100;
			outExtTxt.setLayoutData(gd);
			lbl = new Label(generalCmp, SWT.NONE);
			lbl.setText(VresourceBundle.getString("dflt_err_ext_lbl") + ":");
			errExtTxt = new Text(generalCmp, SWT.BORDER);
			gd = new GridData();
			gd.widthHint = 100;
			errExtTxt.setLayoutData(gd);
			lbl = new Label(generalCmp, SWT.NONE);
			lbl.setText(VresourceBundle.getString("dflt_lst_ext_lbl") + ":");
			lstExtTxt = new Text(generalCmp, SWT.BORDER);
			gd = new GridData();
			gd.widthHint = 100;
			lstExtTxt.setLayoutData(gd);
			CTabItem optionList = new CTabItem(tab, SWT.NONE);
			optionList.setText("Options");
			Composite optionListCmp = new Composite(tab, SWT.NONE);
			optionList.setControl(optionListCmp);
			gl = new GridLayout();
			gl.numColumns = 2;
			optionListCmp.setLayout(gl);
			optTbl = new Table(optionListCmp, SWT.SINGLE | SWT.BORDER
					| SWT.FULL_SELECTION);
			optTbl.setHeaderVisible(true);
			optTbl.setLinesVisible(true);
			TableColumn c1 = new TableColumn(optTbl, SWT.NONE);
			c1.setText("VALUE");
			c1.setWidth(200);
			c1 = new TableColumn(optTbl, SWT.NONE);
			c1.setText("IF");
			c1.setWidth(60);
			optTbl.setLayoutData(new GridData(GridData.FILL_BOTH));
			Composite buttonCmp = new Composite(optionListCmp, SWT.NONE);
			RowLayout rl = new RowLayout();
			rl.type = SWT.VERTICAL;
			rl.fill = true;
			buttonCmp.setLayout(rl);
			gd = new GridData();
			gd.verticalAlignment = SWT.TOP;
			buttonCmp.setLayoutData(gd);
			addOptBtn = new Button(buttonCmp, SWT.PUSH);
			addOptBtn.setText(VresourceBundle.getString("add_lbl"));
			addOptBtn.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					OptionDialog od = new OptionDialog(addOptBtn.getShell(),
							"Add Option");
					// open returns 0 when the dialog closes with OK. Cancel adds no row.
					if (od.open() == 0) {
						TableItem item = new TableItem(optTbl, SWT.NONE);
						// Column 0 holds the option text and column 1 its condition key. "Always"
						// leaves the IF column blank.
						item.setText(new String[] { od.value, od.If });
					}
				}
			});
			editOptBtn = new Button(buttonCmp, SWT.PUSH);
			editOptBtn.setText(VresourceBundle.getString("edit_lbl"));
			editOptBtn.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Does nothing when no row is selected. The table is SINGLE, so at most one
					// index applies.
					if (optTbl.getSelectionIndex() >= 0) {
						TableItem item = optTbl.getItem(optTbl
								.getSelectionIndex());
						// The row's texts prefill the dialog. Column 1 holds the key, such as
						// "listing", which OptionDialog maps back to its label.
						OptionDialog od = new OptionDialog(addOptBtn
								.getShell(), "Edit Option", item.getText(0),
								item.getText(1));
						if (od.open() == 0) {
							item.setText(new String[] { od.value, od.If });
						}
					}
				}
			});
			removeOptBtn = new Button(buttonCmp, SWT.PUSH);
			removeOptBtn.setText(VresourceBundle.getString("remove_lbl"));
			removeOptBtn.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if (optTbl.getSelectionIndex() >= 0) {
						TableItem item = optTbl.getItem(optTbl
								.getSelectionIndex());
						// Disposing the TableItem removes that row from the table.
						item.dispose();
					}
				}
			});
			removeAllOptBtn = new Button(buttonCmp, SWT.PUSH);
			removeAllOptBtn
					.setText(VresourceBundle.getString("remove_all_lbl"));
			removeAllOptBtn.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					optTbl.removeAll();
				}
			});
			CTabItem environment = new CTabItem(tab, SWT.NONE);
			environment.setText("Environment");
			Composite environmentCmp = new Composite(tab, SWT.NONE);
			environment.setControl(environmentCmp);
			gl = new GridLayout();
			gl.numColumns = 2;
			environmentCmp.setLayout(gl);
			// The two radio buttons share a parent, so they are mutually exclusive. Neither is
			// selected for a new group, and writeXmlFile then writes append="false".
			appendEnvBtn = new Button(environmentCmp, SWT.RADIO);
			gd = new GridData();
			gd.horizontalSpan = 2;
			appendEnvBtn.setLayoutData(gd);
			appendEnvBtn.setText(VresourceBundle.getString("append_env_lbl"));
			replaceEnvBtn = new Button(environmentCmp, SWT.RADIO);
			gd = new GridData();
			gd.horizontalSpan = 2;
			replaceEnvBtn.setLayoutData(gd);
			replaceEnvBtn.setText(VresourceBundle.getString("replace_env_lbl"));
			varTbl = new Table(environmentCmp, SWT.SINGLE | SWT.BORDER
					| SWT.FULL_SELECTION);
			varTbl.setHeaderVisible(true);
			varTbl.setLinesVisible(true);
			c1 = new TableColumn(varTbl, SWT.NONE);
			c1.setText("NAME");
			c1.setWidth(60);
			c1 = new TableColumn(varTbl, SWT.NONE);
			c1.setText("VALUE");
			c1.setWidth(200);
			varTbl.setLayoutData(new GridData(GridData.FILL_BOTH));
			buttonCmp = new Composite(environmentCmp, SWT.NONE);
			rl = new RowLayout();
			rl.type = SWT.VERTICAL;
			rl.fill = true;
			buttonCmp.setLayout(rl);
			gd = new GridData();
			gd.verticalAlignment = SWT.TOP;
			buttonCmp.setLayoutData(gd);
			addEnvVarBtn = new Button(buttonCmp, SWT.PUSH);
			addEnvVarBtn.setText(VresourceBundle.getString("add_lbl"));
			addEnvVarBtn.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					EnvVarDialog d = new EnvVarDialog(addEnvVarBtn.getShell(),
							"Add Variable");
					if (d.open() == 0) {
						TableItem item = new TableItem(varTbl, SWT.NONE);
						item.setText(new String[] { d.getName(), d.getValue() });
					}
				}
			});
			editEnvVarBtn = new Button(buttonCmp, SWT.PUSH);
			editEnvVarBtn.setText(VresourceBundle.getString("edit_lbl"));
			editEnvVarBtn.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if (varTbl.getSelectionIndex() >= 0) {
						TableItem item = varTbl
								.getItem(varTbl.getSelectionIndex());
						EnvVarDialog d = new EnvVarDialog(addEnvVarBtn
								.getShell(), "Edit Variable", item.getText(0),
								item.getText(1));
						if (d.open() == 0) {
							item
									.setText(new String[] { d.getName(),
											d.getValue() });
						}
					}
				}
			});
			removeEnvVarBtn = new Button(buttonCmp, SWT.PUSH);
			removeEnvVarBtn.setText(VresourceBundle.getString("remove_lbl"));
			removeEnvVarBtn.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if (varTbl.getSelectionIndex() >= 0) {
						TableItem item = varTbl
								.getItem(varTbl.getSelectionIndex());
						item.dispose();
					}
				}
			});
			removeAllEnvVarBtn = new Button(buttonCmp, SWT.PUSH);
			removeAllEnvVarBtn.setText(VresourceBundle
					.getString("remove_all_lbl"));
			removeAllEnvVarBtn.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					varTbl.removeAll();
				}
			});
			// Each field is copied only when the PreProcessor has a value for it; otherwise the
			// text stays empty.
			if (pp != null) {
				if (pp.getName() != null) {
					nameTxt.setText(pp.getName());
				}
				if (pp.getExecutable() != null) {
					// The executable is shown as an absolute path.
					executableTxt.setText(pp.getExecutable().getAbsolutePath());
				}
				if (pp.getErrorFileExtension() != null) {
					errExtTxt.setText(pp.getErrorFileExtension());
				}
				if (pp.getListingFileExtension() != null) {
					lstExtTxt.setText(pp.getListingFileExtension());
				}
				if (pp.getOutputFileExtension() != null) {
					outExtTxt.setText(pp.getOutputFileExtension());
				}
				if (pp.getOptionList() != null) {
					Option[] opts = pp.getOptionList().getOptions();
					// One row per option. A null value or condition leaves that cell blank.
					for (int i = 0; i < opts.length; i++) {
						TableItem ti = new TableItem(optTbl, SWT.NONE);
						if (opts[i].getValue() != null) {
							ti.setText(0, opts[i].getValue());
						}
						if (opts[i].getIf() != null) {
							ti.setText(1, opts[i].getIf());
						}
					}
				}
				if (pp.getEnvironment() != null) {
					// When an environment is present, exactly one radio is selected from its
					// append flag.
					if (pp.getEnvironment().getAppend()) {
						appendEnvBtn.setSelection(true);
					} else {
						replaceEnvBtn.setSelection(true);
					}
					Variable[] vars = pp.getEnvironment().getVariables();
					for (int i = 0; i < vars.length; i++) {
						TableItem ti = new TableItem(varTbl, SWT.NONE);
						if (vars[i].getName() != null) {
							ti.setText(0, vars[i].getName());
						}
						if (vars[i].getValue() != null) {
							ti.setText(1, vars[i].getValue());
						}
					}
				}
			} else {
				if (newPPName != null) {
					nameTxt.setText(newPPName);
				}
			}
			// The listener is attached after the fill, so loading does not validate field by
			// field. Later edits rerun validation for the whole page.
			executableTxt.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					validatePage();
				}
			});
		}
	}

	/**
	 * Linear, case-insensitive search; returns -1 when the name is absent. For example, "cobpp"
	 * matches an item "CobPP".
	 */
	private int indexOfPP(String ppName) {
		for (int i = 0; i < ppList.getItemCount(); i++) {
			if (ppName.equalsIgnoreCase(ppList.getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	private String validatePPName(String ppName) {
		return validatePPName(ppName, -1);
	}

	/**
	 * An empty name returns "" rather than null. InputDialog treats any non-null result as
	 * invalid, so OK stays disabled while no message text is shown.
	 */
	private String validatePPName(String ppName, int excludeIndex) {
		if (ppName.length() == 0) {
			return "";
		}
		int idx = indexOfPP(ppName);
		// excludeIndex lets a rename keep its own name or change only its case. Renaming item 2
		// "pp1" to "PP1" finds index 2 and passes.
		if (idx >= 0 && idx != excludeIndex) {
			return VresourceBundle.getString("pp_already_exists_msg");
		}
		// Names follow Java identifier rules: "pp_1" passes, "1pp" fails on its first character,
		// and "pp-1" fails at the '-'.
		if (!Character.isJavaIdentifierStart(ppName.charAt(0))) {
			return VresourceBundle.getString("invalid_pp_name_msg");
		}
		for (int i = 1; i < ppName.length(); i++) {
			if (!Character.isJavaIdentifierPart(ppName.charAt(i))) {
				return VresourceBundle.getString("invalid_pp_name_msg");
			}
		}
		return null;
	}
	
	/**
	 * Builds the configuration-file group, the server and folder groups, and the preprocessor list
	 * beside the stacked tab area. load must run last because it resets widgets that are created
	 * earlier in this method.
	 */
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout();
		composite.setLayout(gl);
		Group fileConfGrp = new Group(composite, SWT.NONE);
		fileConfGrp.setText(VresourceBundle.getString("rc_conffile_lbl"));
		gl = new GridLayout();
		gl.numColumns = 2;
		fileConfGrp.setLayout(gl);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		fileConfGrp.setLayoutData(gd);
		rcFileTxt = new Text(fileConfGrp, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		rcFileTxt.setLayoutData(gd);		
		rcFileTxt.setEditable(false);
		rcFileBrowseBtn = new Button(fileConfGrp, SWT.PUSH);
		rcFileBrowseBtn.setText(VresourceBundle.getString("browse_lbl"));
		rcFileBrowseBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(rcFileBrowseBtn.getShell(), SWT.OPEN);
				fd.setFilterExtensions(new String[]{"*.xml", "*.*"});
				String confFile = fd.open();
				if(confFile != null) {
					// Loading replaces the whole page with the file's content, so unsaved edits
					// are lost. The new path reaches the preference store only in performOk.
					load(confFile);
					validatePage();
				}
			}
		});
		Composite rcPropGrp = new Composite(composite, SWT.NONE);
		gl = new GridLayout();
		gl.marginWidth = 0;
		rcPropGrp.setLayout(gl);
		rcPropGrp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Group serverGrp = new Group(rcPropGrp, SWT.NONE);
		serverGrp.setText("Server");
		gl = new GridLayout();
		gl.numColumns = 4;
		serverGrp.setLayout(gl);
		Label l = new Label(serverGrp, SWT.NONE);
		l.setText(VresourceBundle.getString("hostname_lbl") + ":");
		hostTxt = new Text(serverGrp, SWT.BORDER);
		gd = new GridData();
		gd.widthHint = 200;
		hostTxt.setLayoutData(gd);
		// Host and port are revalidated on each keystroke, so errors appear while typing.
		hostTxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
		l = new Label(serverGrp, SWT.NONE);
		l.setText(VresourceBundle.getString("portnumber_lbl") + ":");
		portTxt = new Text(serverGrp, SWT.BORDER|SWT.RIGHT);
		gd = new GridData();
		gd.widthHint = 50;
		portTxt.setLayoutData(gd);
		portTxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
		Group outFolderGrp = new Group(rcPropGrp, SWT.NONE);
		outFolderGrp.setText(VresourceBundle.getString("outfolder_lbl"));
		gl = new GridLayout();
		gl.numColumns = 2;
		outFolderGrp.setLayout(gl);
		outFolderGrp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		outFolderTxt = new Text(outFolderGrp, SWT.BORDER);
		outFolderTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		outFolderBrowseBtn = new Button(outFolderGrp, SWT.PUSH);
		outFolderBrowseBtn.setText(VresourceBundle.getString("browse_lbl"));
		outFolderBrowseBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dd = new DirectoryDialog(rcFileBrowseBtn.getShell(), SWT.OPEN);
				String outFld = dd.open();
				if(outFld != null)
					outFolderTxt.setText(outFld);
			}
		});
		// load sets this checkbox to true before reading a file, so true is the value when no file
		// exists.
		cleanWhenExitBtn = new Button(outFolderGrp, SWT.CHECK);
		cleanWhenExitBtn.setText(VresourceBundle.getString("cleanoutfolderwhenexit_lbl"));
		gd = new GridData();
		gd.horizontalSpan = 2;
		cleanWhenExitBtn.setLayoutData(gd);
		Group deplFolderGrp = new Group(rcPropGrp, SWT.NONE);
		deplFolderGrp.setText(VresourceBundle.getString("deplfolder_lbl"));
		gl = new GridLayout();
		gl.numColumns = 2;
		deplFolderGrp.setLayout(gl);
		deplFolderGrp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		deplFolderTxt = new Text(deplFolderGrp, SWT.BORDER);
		deplFolderTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		deplFolderBrowseBtn = new Button(deplFolderGrp, SWT.PUSH);
		deplFolderBrowseBtn.setText(VresourceBundle.getString("browse_lbl"));
		deplFolderBrowseBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dd = new DirectoryDialog(rcFileBrowseBtn.getShell(),SWT.OPEN);
				String deplFld = dd.open();
				if(deplFld != null)
					deplFolderTxt.setText(deplFld);
			}
		});
		Composite ppCmp = new Composite(composite, SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
		ppCmp.setLayoutData(gd);
		gl = new GridLayout();
		gl.numColumns = 2;
		ppCmp.setLayout(gl);		
		Group ppListGrp = new Group(ppCmp, SWT.NONE);
		ppListGrp.setText("PreProcessors");
		gl = new GridLayout();
		gl.numColumns = 2;
		ppListGrp.setLayout(gl);
		gd = new GridData(GridData.FILL_BOTH);
		ppListGrp.setLayoutData(gd);
		// SINGLE selection keeps getSelectionIndex meaningful for the Rename and Remove buttons.
		ppList = new List(ppListGrp, SWT.BORDER|SWT.SINGLE);
		gd = new GridData(GridData.FILL_BOTH);		
		gd.widthHint = 200;
		ppList.setLayoutData(gd);
		Composite buttonCmp = new Composite(ppListGrp, SWT.NONE);
		gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		buttonCmp.setLayoutData(gd);
		RowLayout rl = new RowLayout();
		rl.type = SWT.VERTICAL;
		rl.fill = true;
		buttonCmp.setLayout(rl);
		addPPBtn = new Button(buttonCmp, SWT.PUSH);
		addPPBtn.setText("New");
		addPPBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				InputDialog inpd = new InputDialog(addPPBtn.getShell(),
						VresourceBundle.getString("new_pp_title"),
						VresourceBundle.getString("name_lbl"), null,
						new IInputValidator() {
							public String isValid(String newText) {
								return validatePPName(newText);
							}
						});
				// getValue returns null when the dialog is cancelled.
				inpd.open();
				if(inpd.getValue() != null) {
					// The new name is appended last, and its group is stored under the exact typed
					// string before ppListSelchange looks it up by the item text.
					ppList.add(inpd.getValue());
					PPTabGroup pptg = new PPTabGroup();
					pptg.createControl(ppTabContainer, null, inpd.getValue());
					ppTabContainer.setData(inpd.getValue(), pptg);
					// A programmatic select sends no selection event, so the group is shown by
					// calling ppListSelchange directly.
					ppList.select(ppList.getItemCount() - 1);
					ppListSelchange(ppList.getItemCount() - 1);
					validatePage();                    
				}
			}
		});
		renamePPBtn = new Button(buttonCmp, SWT.PUSH);
		renamePPBtn.setText("Rename");
		renamePPBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Declared final so that the anonymous validator can pass it as the index to
				// exclude.
				final int selIdx = ppList.getSelectionIndex();
				if(selIdx < 0)
					return;                
				InputDialog inpd = new InputDialog(addPPBtn.getShell(),
						VresourceBundle.getString("rename_pp_title"),
						VresourceBundle.getString("name_lbl"), ppList
								.getItem(selIdx), new IInputValidator() {
							public String isValid(String newText) {
								return validatePPName(newText, selIdx);
							}
						});
				inpd.open();
				if(inpd.getValue() != null) {
					// The group is fetched by its old name before setItem changes the list, then
					// stored again under the new name.
					PPTabGroup pptg = (PPTabGroup)ppTabContainer.getData(ppList.getItem(selIdx));
					ppTabContainer.setData(inpd.getValue(), pptg);
					ppList.setItem(selIdx, inpd.getValue());
					// nameTxt is updated because writeXmlFile takes the name attribute from it,
					// not from ppList.
					pptg.nameTxt.setText(inpd.getValue());
				}                
			}
		});        
		removePPBtn = new Button(buttonCmp, SWT.PUSH);
		removePPBtn.setText("Remove");
		removePPBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Disposes the group's tab folder, then drops the list entry. Validation reruns
				// because that group's executable no longer counts.
				if (ppList.getSelectionIndex() >= 0) {
					String item = ppList.getItem(ppList.getSelectionIndex());
					PPTabGroup pptg = (PPTabGroup) ppTabContainer.getData(item);
					pptg.tab.dispose();
					ppList.remove(ppList.getSelectionIndex());
					validatePage();
				}
			}
		});
		ppTabContainer = new Composite(ppCmp, SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
		ppTabContainer.setLayoutData(gd);
		// Shows one child of ppTabContainer at a time; ppListSelchange and createEmptyTabGroup
		// choose which one.
		stackLayout = new StackLayout();
		ppTabContainer.setLayout(stackLayout);		
		ppList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {				
				ppListSelchange(ppList.getSelectionIndex());
			}
		});
		load();
		validatePage();
		return composite;
	}

	/**
	 * err[0] is a warning and err[1] an error; validatePage0 sets at most one of them. A warning
	 * keeps the page valid, while an error marks it invalid, which blocks OK.
	 */
	private void validatePage() {
		String[] err = validatePage0();
		if(err[0] != null) {
			setErrorMessage(null);
			setMessage(err[0], IMessageProvider.WARNING);
		} else if(err[1] != null) {
			setMessage(null);
			setErrorMessage(err[1]);
		} else {
			setMessage(null);
			setErrorMessage(null);
		}
		setValid(err[1] == null);
	}
	
	/**
	 * The checks run in a fixed order and the first finding wins: executables, host, port, then
	 * the configuration file. A bad host together with a missing file reports only the host error.
	 */
	private String[] validatePage0() {
		final int WARN = 0;
		final int ERR = 1;
		String[] Return = new String[2];
		String s;
		if((s = validatePPExecNames()) != null)
			Return[ERR] = s;
		else if((s = validateHostName()) != null)
			Return[ERR] = s;
		else if((s = validatePortNumber()) != null)
			Return[ERR] = s;
		else if((s = validateRCFile()) != null)
			Return[WARN] = s;
		return Return;
	}
	
	/**
	 * An empty port passes; writeXmlFile then leaves out the portNumber attribute.
	 */
	private String validatePortNumber() {
		if(portTxt.getText().length() > 0) {
			if(!PluginUtilities.validatePortNumber(portTxt.getText()))
				return VresourceBundle.getString("invalid_port_msg");
		}
		return null;
	}
	
	private String validateHostName() {
		if(hostTxt.getText().length() > 0) {
			if(!PluginUtilities.validateHostName(hostTxt.getText()))
				return VresourceBundle.getString("invalid_host_msg");
		}
		return null;
	}
	
	/**
	 * A missing file passes when its parent folder exists, since writeXmlFile creates the file.
	 * "rc.xml" with no folder, or an empty field, has a null parent and gives the warning.
	 */
	private String validateRCFile() {
		File rcFile = new File(rcFileTxt.getText());
		if(!rcFile.exists()) {			
			if(rcFile.getParentFile() == null || !rcFile.getParentFile().exists())
				return VresourceBundle.getString("set_valid_rc_conf_file_msg");
		}
		return null;
	}	
	
	/**
	 * Checks the groups in list order and reports the first failure, prefixed with that group's
	 * name.
	 */
	private String validatePPExecNames() {
		for(int i = 0; i < ppList.getItemCount(); i++) {
			PPTabGroup pptg = (PPTabGroup) ppTabContainer.getData(ppList.getItem(i));
			String msg;
			if((msg  = pptg.validate()) != null)
				return pptg.nameTxt.getText() + " PreProcessor: " + msg;
		}
		return null;
	}
	
	/**
	 * idx must be a valid list index. The method shows the group's folder on its General tab, and
	 * layout() makes the StackLayout apply the new topControl.
	 */
	private void ppListSelchange(int idx) {
		String ppName = ppList.getItem(idx);						
		PPTabGroup pptg = (PPTabGroup) ppTabContainer.getData(ppName);
		stackLayout.topControl = pptg.tab;
		pptg.tab.setSelection(0);
		ppTabContainer.layout();
	}
	
	/**
	 * Uses the stored path when the store contains one, otherwise the store's default.
	 */
	private void load() {
		load(getPreferenceStore().contains("obvivex.remotecompiler.conffile") ? 
				getPreferenceStore().getString("obvivex.remotecompiler.conffile") :
					getPreferenceStore().getDefaultString("obvivex.remotecompiler.conffile"));
	}
	
	/**
	 * Clears the page first: every child of ppTabContainer is disposed, including a placeholder
	 * from createEmptyTabGroup, and every field is reset. A missing or unreadable file therefore
	 * leaves an empty page rather than stale content.
	 */
	private void load(String rcConf) {
		File rcConfFile = new File(rcConf);
		rcFileTxt.setText(rcConf);
		Control[] cc = ppTabContainer.getChildren();
		for(int i = 0; i < cc.length; i++) {
			cc[i].dispose();
		}
		ppList.removeAll();
		portTxt.setText("");
		hostTxt.setText("");
		outFolderTxt.setText("");
		deplFolderTxt.setText("");
		cleanWhenExitBtn.setSelection(true);				
		// When the file does not exist, only the hidden placeholder group is created.
		if (rcConfFile.exists()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// keep external entities out of the parsed configuration
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e1) {
			}
			// Entity references are not expanded into the parsed document either.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = null;
			try {
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e1) {
			}
			InputStreamReader reader = null;
			try {
				reader = new InputStreamReader(new FileInputStream(rcConfFile));
				Document document = builder.parse(new InputSource(reader));
				Element remoteCompilerElem = document.getDocumentElement();
				// The root element is handed to RemoteCompiler, whose getters supply every value
				// below.
				RemoteCompiler rc = new RemoteCompiler(remoteCompilerElem, null, false);
				// The port number is turned into text by string concatenation.
				portTxt.setText(rc.getPortNumber() + "");
				if (rc.getHostName() != null) {
					hostTxt.setText(rc.getHostName());
				}
				if (rc.getOutputFolder() != null) {
					outFolderTxt.setText(rc.getOutputFolder());
				}
				if (rc.getDeploymentFolder() != null) {
					deplFolderTxt.setText(rc.getDeploymentFolder());
				}
				cleanWhenExitBtn.setSelection(rc.getCleanOutputFolderWhenExit());
				PreProcessor[] pps = rc.getPreProcessors();
				if (pps.length > 0) {
					for (int i = 0; i < pps.length; i++) {
						// A name that is already listed is skipped, comparing without case, so for
						// "pp" and then "PP" only the first is kept.
						if(indexOfPP(pps[i].getName()) < 0) {
							ppList.add(pps[i].getName());
							PPTabGroup pptg = new PPTabGroup();
							pptg.createControl(ppTabContainer, pps[i], null);
							ppTabContainer.setData(pps[i].getName(), pptg);							
						}
					}
					// The first preprocessor is selected and shown.
					ppList.setSelection(0);
					ppListSelchange(0);
				} else {
					// A file without preprocessors gets the same hidden placeholder as a missing
					// file.
					createEmptyTabGroup();
				}
			} catch (Exception e) {
				PluginUtilities.logError(e.getMessage());
			} finally {
				if (reader != null)
					try {
						reader.close();
					} catch (IOException e) {
					}
			}
		} else {
			createEmptyTabGroup();
		}
		// Validation is refreshed after the page content has been replaced.
		validatePage();		
	}
	
	/**
	 * Gives the StackLayout something to show when there are no preprocessors. This group is
	 * stored neither in ppList nor as data, so it is never validated or saved, and its tab folder
	 * is hidden. The next load disposes it.
	 */
	private void createEmptyTabGroup() {
		PPTabGroup pptg = new PPTabGroup();                
		Composite comp = new Composite(ppTabContainer, SWT.NONE);
		comp.setLayout(new FillLayout());
		pptg.createControl(comp, null, null);			
		stackLayout.topControl = comp;
		ppTabContainer.layout();
		pptg.tab.setVisible(false);
	}
	
	/**
	 * The preference store must be set before createContents, because load reads the configuration
	 * path from it.
	 */
	public void init(IWorkbench workbench) {
		setPreferenceStore(ObvivexEditorPlugin.getDefault()
				.getPreferenceStore());		
	}
		
	/**
	 * The path is saved even if writing the file fails. A write error is shown in an error box,
	 * and OK goes on, as a path that the page only warns about can be kept.
	 */
	public boolean performOk() {
		// The path is stored before the file is written.
		getPreferenceStore().setValue(
				"obvivex.remotecompiler.conffile", rcFileTxt
						.getText());
		try {
			writeXmlFile(rcFileTxt.getText());		
		} catch(Exception e) {			
			// Only the exception text is logged. Nothing is rethrown, so performOk still returns
			// the superclass result.
			PluginUtilities.logError(e.toString());
		}
		return super.performOk();
	}		

	/**
	 * Rebuilds the whole document from the widgets and overwrites the file. For example:
	 * remoteCompiler (portNumber, hostName, outputFolder, deploymentFolder,
	 * cleanOutputFolderWhenExit) containing preProcessor (name, executable, extensions) with
	 * optionList/option elements and environment/variable elements. Empty optional fields are left
	 * out.
	 */
	private void writeXmlFile(String confFile) throws Exception {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder documentBuilder = documentBuilderFactory
				.newDocumentBuilder();
		Document document = documentBuilder.newDocument();
		Element remoteCompiler = document
				.createElement("remoteCompiler");
		document.appendChild(remoteCompiler);
		if (portTxt.getText().length() > 0) {
			remoteCompiler
					.setAttribute("portNumber", portTxt
							.getText());
		}
		if (hostTxt.getText().length() > 0) {
			remoteCompiler.setAttribute("hostName", hostTxt
					.getText());
		}
		if (outFolderTxt.getText().length() > 0) {
			remoteCompiler.setAttribute("outputFolder",
					outFolderTxt.getText());
		}
		if (deplFolderTxt.getText().length() > 0) {
			remoteCompiler.setAttribute("deploymentFolder",
					deplFolderTxt.getText());
		}
		// Always written, as "true" or "false".
		remoteCompiler
				.setAttribute("cleanOutputFolderWhenExit",
						Boolean.toString(cleanWhenExitBtn.getSelection()));
		// Preprocessors are written in list order, each group looked up by its list name.
		for (int i = 0; i < ppList.getItemCount(); i++) {
			String item = ppList.getItem(i);
			PPTabGroup pptg = (PPTabGroup) ppTabContainer.getData(item);
			Element preProcessor = document
					.createElement("preProcessor");
			remoteCompiler.appendChild(preProcessor);
			preProcessor.setAttribute("name", pptg.nameTxt
					.getText());
			// The executable is written even when its text is empty.
			preProcessor.setAttribute("executable",
					pptg.executableTxt.getText());
			if (pptg.outExtTxt.getText().length() > 0) {
				preProcessor.setAttribute("outputFileExt",
						pptg.outExtTxt.getText());
			}
			if (pptg.lstExtTxt.getText().length() > 0) {
				preProcessor.setAttribute("listFileExt",
						pptg.lstExtTxt.getText());
			}
			if (pptg.errExtTxt.getText().length() > 0) {
				preProcessor.setAttribute("errorFileExt",
						pptg.errExtTxt.getText());
			}
			Element optionList = document.createElement("optionList");
			preProcessor.appendChild(optionList);
			for (int j = 0; j < pptg.optTbl.getItemCount(); j++) {
				Element option = document.createElement("option");
				optionList.appendChild(option);
				TableItem tItem = pptg.optTbl.getItem(j);
				// An empty condition, meaning "Always", leaves out the if attribute.
				if (tItem.getText(1).length() > 0) {
					option.setAttribute("if", tItem.getText(1));
				}
				// The option text becomes the element's text content, not an attribute.
				option.appendChild(document.createTextNode(tItem.getText(0)));
			}
			Element environment = document.createElement("environment");
			preProcessor.appendChild(environment);
			// append is "false" when the replace radio or neither radio is selected.
			environment.setAttribute("append", Boolean
					.toString(pptg.appendEnvBtn.getSelection()));
			for (int j = 0; j < pptg.varTbl.getItemCount(); j++) {
				Element variable = document.createElement("variable");
				environment.appendChild(variable);
				TableItem tItem = pptg.varTbl.getItem(j);
				variable.setAttribute("name", tItem.getText(0));
				variable.setAttribute("value", tItem.getText(1));
			}
		}
		TransformerFactory transformerFactory = TransformerFactory
				.newInstance();
		try {
			// Not every TransformerFactory supports indent-number. A rejection is ignored, and
			// output is still indented by the INDENT property with the implementation's width.
			transformerFactory.setAttribute("indent-number", new Integer(3));
		} catch (Exception e) {
		}
		Transformer transformer = transformerFactory.newTransformer();
		Properties outProps = transformer.getOutputProperties();
		outProps.setProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperties(outProps);
		DOMSource source = new DOMSource(document);
		// FileOutputStream creates the file or truncates an existing one.
		FileOutputStream os = new FileOutputStream(confFile);
		// The writer encodes with the platform's default charset.
		StreamResult result = new StreamResult(new OutputStreamWriter(os));
		transformer.transform(source, result);
		os.close();
	}
	
   	/**
   	 * Reloads the page from the default path and drops the current edits. The stored path changes
   	 * only if OK is pressed afterwards.
   	 */
   	protected void performDefaults() {
   		String confFile = getPreferenceStore().getDefaultString("obvivex.remotecompiler.conffile");
   		load(confFile);
   		super.performDefaults();
   	}
}
