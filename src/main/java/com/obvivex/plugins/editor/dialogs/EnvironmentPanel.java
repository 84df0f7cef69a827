/*
 * Builds a composite with a two-column name/value table and New, Edit and Remove buttons beside
 * it. Each user edit is reported to the listener given at construction as a PropertyChangeEvent.
 * The event's source is the table and its property is the variable name. The old value is null for
 * a new row, and the new value is null for a removal. Owners fill or read the table through the
 * public accessors, which fire no events.
 */
package com.obvivex.plugins.editor.dialogs;

import com.obvivex.plugins.editor.VresourceBundle;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class EnvironmentPanel extends Composite {
    Button newBtn;
    Button editBtn;
    Button remBtn;
    Table table;
    /**
     * May be null, in which case edits change only the table.
     */
    IPropertyChangeListener listener;
    
    public EnvironmentPanel(Composite parent, int style, IPropertyChangeListener list) {
        super(parent,style);
        listener=list;
        
        // Two columns: the label spans both, then the table and the button column sit side by
        // side.
        GridLayout gl=new GridLayout();
        gl.numColumns=2;
        setLayout(gl);
        Label label=new Label(this,SWT.NONE);
        label.setText(VresourceBundle.getString("env_to_set_lbl")+":");
        GridData gd=new GridData();
        gd.horizontalSpan=2;
        label.setLayoutData(gd);
        
        table=new Table(this,SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        gd=new GridData(GridData.FILL_BOTH);
        // The 600-pixel hint matches the two 300-pixel columns below.
        gd.widthHint=600;
        table.setLayoutData(gd);
        TableColumn varCol=new TableColumn(table,SWT.LEFT);
        varCol.setWidth(300);
        varCol.setText(VresourceBundle.getString("varname_lbl"));
        TableColumn valCol=new TableColumn(table,SWT.LEFT);
        valCol.setWidth(300);
        valCol.setText(VresourceBundle.getString("value_lbl"));

        Composite btnPanel=new Composite(this,SWT.NONE);
        gl=new GridLayout();
        gl.numColumns=1;
        btnPanel.setLayout(gl);
        gd=new GridData();
        gd.verticalAlignment=SWT.TOP;
        btnPanel.setLayoutData(gd);
        newBtn=new Button(btnPanel,SWT.PUSH);
        newBtn.setText(VresourceBundle.getString("new_lbl"));
        newBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // A new variable starts with no name and no value in the dialog.
                VariableDialog vd=new VariableDialog(getShell(),VresourceBundle.getString("new_envvar_title"),null,null);
                vd.open();
                // A null or empty name from the dialog adds nothing.
                if(vd.var!=null && vd.var.length()>0) {
                    // New entries never duplicate an existing name. A match leads to an overwrite
                    // question instead of a second row.
                    TableItem item=findItem(vd.var);
                    if(item!=null) {
                        MessageBox mb=new MessageBox(getShell(),SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
                        mb.setMessage(VresourceBundle.getString("overwrite_var_msg")+" '"+vd.var+"'?");
                        // OK replaces only the value of the existing row. Cancel leaves it
                        // unchanged and fires nothing.
                        if(mb.open()==SWT.OK) {
                            String oldVar=item.getText(1);
                            item.setText(1,vd.val);
                            firePropertyChange(vd.var,oldVar,vd.val);
                        }
                    }
                    else 
                    {
                        item=new TableItem(table,SWT.NONE);
                        item.setText(0,vd.var);
                        item.setText(1,vd.val);
                        firePropertyChange(vd.var,null,vd.val);
                    }
                }
            }
           
            // Returns the first row whose name column equals s exactly, case-sensitive, or null.
            private TableItem findItem(String s)
            {
                TableItem[] items=table.getItems(); 
                for(int i=0;i<items.length;i++) 
                {
                    if(items[i].getText(0).equals(s)) return items[i];
                }
                return null; 
            }
        });
        
        editBtn=new Button(btnPanel,SWT.PUSH);
        editBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // getSelectionIndex is -1 when nothing is selected, so Edit does nothing then.
                int selIdx=table.getSelectionIndex();
                if(selIdx>=0) {
                    TableItem item=table.getItem(selIdx);
                    VariableDialog vd=new VariableDialog(getShell(),VresourceBundle.getString("edit_envvar_title"),item.getText(0),item.getText(1));
                        vd.open();
                    if(vd.var!=null && vd.var.length()>0) {
                        item.setText(0,vd.var);
                        // Read after the name is replaced but before the value, so the event
                        // reports the previous value under the new name.
                        String oldVal=item.getText(1);
                        item.setText(1,vd.val);
                        firePropertyChange(vd.var,oldVal,vd.val);
                    }
                }
            }
        });
        editBtn.setText(VresourceBundle.getString("edit_lbl"));
        remBtn=new Button(btnPanel,SWT.PUSH);
        remBtn.setText(VresourceBundle.getString("remove_lbl"));
        remBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // With no selection the index is -1 and Remove does nothing.
                int selIdx=table.getSelectionIndex();
                if(selIdx>=0) {
                    TableItem item=table.getItem(selIdx);
                    // Name and value are captured before the row is removed so the event can still
                    // report them.
                    String prop=item.getText(0);
                    String oldVal=item.getText(1);
                    table.remove(selIdx);
                    firePropertyChange(prop,oldVal,null);
                }
            }
        });
        
    }
    
    private void firePropertyChange(String prop,String oldValue,String newValue) {
    	if(listener!=null) {
    		listener.propertyChange(new PropertyChangeEvent(table,prop,oldValue,newValue));
    	}
    }

    public int getItemCount()
    {
        // Guards against a null table; newTableItem and getTableItem below have no such guard.
        if(table!=null) return table.getItemCount();
        return 0;
    }

    public void removeAll()
    {
        if(table!=null) table.removeAll();
    }

    /**
     * Adds an empty row without firing an event. Callers set both columns afterwards.
     */
    public TableItem newTableItem()
    {
        return new TableItem(table,SWT.NONE);
    }

    public TableItem getTableItem(int i)
    {
        return table.getItem(i);
    }
}
