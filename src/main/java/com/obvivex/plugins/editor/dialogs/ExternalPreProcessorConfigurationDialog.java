/*
 * A modal dialog edits a program path and a set of variables kept as NAME=VALUE lines joined by
 * "\n". The constructor stores the initial values, and createDialogArea builds the widgets and
 * loads those lines into an EnvironmentPanel table. okPressed reads the path field and rebuilds
 * the lines from the table, and the getters then return the results. When a particular plugin
 * bundle is installed, a combo is added whose entries, after confirmation, either clear everything
 * or fill in default values built from that bundle's install location.
 */
package com.obvivex.plugins.editor.dialogs;

import com.obvivex.plugins.editor.VresourceBundle;

import java.io.File;
import java.net.URL;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Bundle;

public class ExternalPreProcessorConfigurationDialog extends Dialog
implements IPropertyChangeListener {
    private Text progTxt;
    private Combo preprocCmb;
    /**
     * Index of the last accepted combo choice. It starts at 0, the empty entry, and is used to
     * undo a choice the user cancels.
     */
    private int selIdx=0;
    private String title;
    private String progname;
    /**
     * Read when the dialog area is built, and rewritten by okPressed or the combo actions.
     */
    private String properties;
    private EnvironmentPanel envPanel;
    /**
     * Null when the bundle is not installed. In that case no combo is built and preprocCmb stays
     * null.
     */
    private Bundle unikixBundle;
    
    public ExternalPreProcessorConfigurationDialog(Shell shell,String title,String prg,String props) {
        super(shell);
        this.title=title;
        progname=prg;
        properties=props;
    }
        
    /**
     * Table edits are not mirrored here. properties is rebuilt from the table only in okPressed.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
    }
    
    protected void configureShell(Shell newShell) {
        super.configureShell( newShell );        
        newShell.setText(title); 
    }
    
    /**
     * Needs properties to be non-null. StringTokenizer skips empty lines, and each line is split
     * at its first '=', so "P=a=b" gives name P and value a=b. Lines without '=' are dropped.
     */
    private void setProperties()
    {
        envPanel.removeAll();
        StringTokenizer stn=new StringTokenizer(properties,"\n");
        while(stn.hasMoreTokens())
        {
            String s=stn.nextToken();
            int eq;
            if(s!=null && s.length()>0 && (eq=s.indexOf('='))>=0)
            {
                TableItem item=envPanel.newTableItem();
                item.setText(0,s.substring(0,eq));
                if(eq<s.length()-1)
                {
                    item.setText(1,s.substring(eq+1));
                }
                else
                    item.setText(1,"");
            }
        }
    }
    
    protected Control createDialogArea(Composite parent)
    {
        Composite panel=new Composite(parent,SWT.NONE);
        GridLayout gl=new GridLayout();
        // Three columns: a label, a field, and a third cell for the Browse button or a filler.
        gl.numColumns=3;
        panel.setLayout(gl);
        // Unikix
        unikixBundle=Platform.getBundle("com.iscobol.plugins.translator.UnikixTranslator.win32");
        if(unikixBundle!=null)
        {
            Label l=new Label(panel,SWT.NONE);
            l.setText(VresourceBundle.getString("installed_pp_lbl")+":");
            preprocCmb=new Combo(panel,SWT.DROP_DOWN | SWT.READ_ONLY);
            GridData gd=new GridData(GridData.FILL_HORIZONTAL);
            preprocCmb.setLayoutData(gd);
            preprocCmb.add("");
            preprocCmb.add("Unikix");
            preprocCmb.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e)
                {
                    // Index 0 asks to clear everything, and any other index asks to load the
                    // defaults. OK keeps the choice, and Cancel puts the combo back to selIdx. The
                    // idx!=selIdx check makes that revert a no-op if it triggers this listener
                    // again.
                    int idx=preprocCmb.getSelectionIndex();
                    if(idx!=selIdx)
                    {
                        boolean doit;
                        if(idx==0)
                        {
                            doit=clearMask();
                        }
                        else
                            doit=setUnikixData();
                        if(doit)
                        {
                            selIdx=idx;
                        }
                        else
                            preprocCmb.select(selIdx);
                    }
                }
            });
            // Filler that completes the three-column row.
            new Label(panel,SWT.NONE);
        }

        Label l=new Label(panel,SWT.NONE);
        l.setText(VresourceBundle.getString("program_lbl")+":");
        progTxt=new Text(panel,SWT.BORDER);
        if(progname!=null) progTxt.setText(progname);
        GridData gd=new GridData(GridData.FILL_HORIZONTAL);
        progTxt.setLayoutData(gd);
		Button btn=new Button(panel,SWT.PUSH);
		btn.setText(VresourceBundle.getString("browse_lbl"));
		gd=new GridData(GridData.VERTICAL_ALIGN_CENTER);
		btn.setLayoutData(gd);
		btn.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd=new FileDialog(getShell(),SWT.OPEN);
				String filename=fd.open();
				// FileDialog.open returns null on cancel, which leaves the field unchanged.
				if(filename!=null) progTxt.setText(filename);
			}
		});

		envPanel = new EnvironmentPanel(panel,SWT.NONE,this);
        gd=new GridData(GridData.FILL_BOTH);
        // The table spans all three columns below the program row.
        gd.horizontalSpan=3;
        gd.minimumHeight=300;
        envPanel.setLayoutData(gd);
        // Without initial properties the table starts empty.
        if(properties!=null) setProperties();
        
        return panel;
    }
    
    private boolean clearMask()
    {
        MessageBox mb=new MessageBox(getShell(),SWT.OK | SWT.CANCEL);
        mb.setText("isCOBOL");
        mb.setMessage(VresourceBundle.getString("clear_all_msg")+"?");
        if(mb.open()==SWT.OK)
        {
            // Clears both the fields and the widgets, so the getters and a later okPressed agree.
            progname="";
            properties="";
            progTxt.setText("");
            envPanel.removeAll();
            return true;
        }
        return false;
    }
    
    private boolean setUnikixData()
    {
        MessageBox mb=new MessageBox(getShell(),SWT.OK | SWT.CANCEL);
        mb.setText("isCOBOL");
        mb.setMessage(VresourceBundle.getString("set_lbl")+" Unikix "+
                VresourceBundle.getString("default_conf_msg")+"?");
        if(mb.open()==SWT.OK)
        {
        	String unikixPath = "";
        	try {
	            // Resolves the bundle's root entry to a local file URL, then to an absolute path.
	            // Any exception leaves unikixPath empty, so every path built below then begins
	            // with "/".
	            URL url=FileLocator.toFileURL(unikixBundle.getEntry("/"));
	            unikixPath=new File(url.getPath()).getAbsolutePath();
        	}
        	catch(Exception ex) {}
            progname=unikixPath + "/bin/runkixclt.bat";
            // Builds three lines joined by "\n" with no trailing newline, the same form okPressed
            // produces. setProperties then loads them into the table.
            properties="path=%path%;" + unikixPath + "/bin\n";
            properties+="unikix="+unikixPath+"\n";
            properties+="cobcpy=" + unikixPath + "/copy";
            progTxt.setText(progname);
            setProperties();
            return true;
        }
        return false;
    }
    
    public String getProgname()
    {
        return progname;
    }
    
    public String getProperties()
    {
        return properties;
    }
    
    protected void okPressed()
    {
        // The text field takes precedence over any path set earlier by the combo actions.
        progname=progTxt.getText();
        int envVarCount;
        // Properties are rebuilt from the table; an empty table gives an empty string.
        if(envPanel!=null)
        {
            // If envPanel is null, properties keeps its earlier value.
            envVarCount=envPanel.getItemCount();
            StringBuffer sb=new StringBuffer();
            for(int i=0;i<envVarCount;i++)
            {
                TableItem item = envPanel.getTableItem(i);
                sb.append(item.getText(0)+"="+item.getText(1));
                // Lines are joined without a trailing newline, so rows (A,1) and (B,2) give
                // "A=1\nB=2".
                if(i<envVarCount-1) sb.append("\n");
            }
            properties=sb.toString();
        }
        super.okPressed();
    }

}
