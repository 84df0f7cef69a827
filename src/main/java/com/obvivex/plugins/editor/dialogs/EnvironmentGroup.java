/*
 * Keeps a list of environment variables as NAME=VALUE strings, plus an append-or-replace choice,
 * in step with an EnvironmentPanel table and two radio buttons. Callers pass data through init,
 * which copies it. They build the widgets with createControl, and the two calls may come in either
 * order. User edits in the table rebuild the whole list. Radio clicks update the append flag. Each
 * edit sets the modified flag and notifies an optional IPropertyChangeListener with a property
 * name and the new value. The initData method pushes stored data back into the widgets, and
 * listenersEnabled stops the radio handlers from treating that as a user change.
 */
package com.obvivex.plugins.editor.dialogs;

import com.obvivex.plugins.editor.VresourceBundle;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableItem;

public class EnvironmentGroup {
    private EnvironmentPanel envPanel;
    private Button replaceBtn;
    private Button appendBtn;
    /**
     * Holds entries as NAME=VALUE strings. init always replaces it with a fresh LinkedList copy,
     * and the table listener rebuilds it from the rows after every edit.
     */
    private List environmentVariables;
    /**
     * True when append is chosen and false for replace. The selection handlers keep it in step
     * with the buttons, and initData pushes it back to them.
     */
    private boolean appendEnvironment;
    private IPropertyChangeListener propertyChangeListener;
    private Control control;
    /**
     * Set by user edits and by the two setters, and cleared by init.
     */
    private boolean modified;
    /**
     * While false, the radio handlers return at once, so initData can set selections without
     * recording a change or notifying the listener.
     */
    private boolean listenersEnabled=true;
    
    public static final String ENVIRONMENT_VARIABLES_PROPERTY="environmentVariables";
    public static final String APPEND_ENVIRONMENT_PROPERTY="appendEnvironment";
    
    public boolean isModified()
    {
        return modified;
    }
    
    public void setModified(boolean modified)
    {
        this.modified=modified;
    }
    
    public void setPropertyChangeListener(IPropertyChangeListener propertyChangeListener)
    {
        this.propertyChangeListener=propertyChangeListener;
    }
    
    public Control createControl(Composite parent,Composite mainPanel)
    {
        // With no panel supplied, a one-column composite is created under parent. Otherwise the
        // widgets go into the caller's composite and follow its layout.
        if(mainPanel==null)
        {
            mainPanel=new Composite(parent,SWT.NONE);
            GridLayout gl=new GridLayout();
            gl.numColumns=1;
            mainPanel.setLayout(gl);
        }
        envPanel = new EnvironmentPanel(mainPanel,SWT.NONE,new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e)
            {
                // Rebuilds the whole list rather than applying the single change, so the list
                // order matches the row order. For example, rows (PATH,/x) and (HOME,) give
                // "PATH=/x" and "HOME=".
                int c=envPanel.getItemCount();
                environmentVariables.clear();
                for(int i=0;i<c;i++)
                {
                    TableItem item = envPanel.getTableItem(i);
                    environmentVariables.add(item.getText(0)+"="+item.getText(1));
                }
                // Append or replace only matters when there are variables, so both choices are
                // disabled while the table is empty.
                replaceBtn.setEnabled(c>0);
                appendBtn.setEnabled(c>0);
                modified=true;
                // The event's new value is a copy of the whole list and its old value is null, not
                // the single changed row.
                if(propertyChangeListener!=null) propertyChangeListener.propertyChange(
                        new PropertyChangeEvent(EnvironmentGroup.this,ENVIRONMENT_VARIABLES_PROPERTY,null,getEnvironmentVariables()));
            }
        });
        GridData gd=new GridData(GridData.FILL_BOTH);
        envPanel.setLayoutData(gd);
        appendBtn=new Button(mainPanel,SWT.RADIO);
        appendBtn.setText(VresourceBundle.getString("append_env_lbl"));
        replaceBtn=new Button(mainPanel,SWT.RADIO);
        replaceBtn.setText(VresourceBundle.getString("replace_env_lbl"));
        // Defaults before any data is loaded: both choices disabled and append selected. initData
        // then loads whatever init stored before the control existed.
        appendBtn.setEnabled(false);
        replaceBtn.setEnabled(false);
        appendBtn.setSelection(true);
        replaceBtn.setSelection(false);
        initData(false);
        addListeners();
        control=mainPanel;
        return mainPanel;
    }
    
    public void init(List environmentVariables,boolean appendEnvironment)
    {
        init(environmentVariables,appendEnvironment,false);
    }
    
    /**
     * Before createControl, the copy is only stored and createControl shows it later. After it,
     * initData refreshes the widgets at once. notifyChange lets the radio handlers run during that
     * refresh.
     */
    public void init(List environmentVariables,boolean appendEnvironment,boolean notifyChange)
    {
        if(environmentVariables==null)
        {
            this.environmentVariables=new LinkedList();
        }
        else
        {
            this.environmentVariables=new LinkedList(environmentVariables);
        }
        this.appendEnvironment=appendEnvironment;
        if(control!=null) initData(notifyChange);
        // Reset after initData, so loading data never counts as a user change.
        modified=false;
    }   
    
    private void addListeners()
    {
        appendBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                if(!listenersEnabled) return;
                // Both radio buttons sit in the same composite, so SWT keeps them exclusive and
                // one click can fire both handlers. Each handler derives the same
                // appendEnvironment value from its own button, so their order does not matter.
                appendEnvironment=appendBtn.getSelection();
                modified=true;
                if(propertyChangeListener!=null) propertyChangeListener.propertyChange(
                    new PropertyChangeEvent(EnvironmentGroup.this,APPEND_ENVIRONMENT_PROPERTY,null,appendEnvironment));
            }
        });
        replaceBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                if(!listenersEnabled) return;
                appendEnvironment=!replaceBtn.getSelection(); // appendEnvironment is the opposite of replaceBtn.getSelection()
                modified=true;
                if(propertyChangeListener!=null) propertyChangeListener.propertyChange(
                        new PropertyChangeEvent(EnvironmentGroup.this,APPEND_ENVIRONMENT_PROPERTY,null,appendEnvironment));
            }
        });
    }
    
    /**
     * Splits each entry at its first '='. "A=b=c" gives name A and value b=c, "A=" gives an empty
     * value, and "=x" gives an empty name. Empty entries and entries without '=' are skipped.
     */
    private void initData(boolean notifyChange)
    {
        listenersEnabled=notifyChange;
        envPanel.removeAll();
        if(environmentVariables!=null)
        {
            ListIterator li=environmentVariables.listIterator();
            while(li.hasNext())
            {
                String s=li.next().toString();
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
            // Radio state is synced only when a list exists. Otherwise the buttons keep their
            // current selection.
            appendBtn.setSelection(appendEnvironment);
            replaceBtn.setSelection(!appendEnvironment);
        }
        appendBtn.setEnabled(envPanel.getItemCount()>0);
        replaceBtn.setEnabled(envPanel.getItemCount()>0);
        // Re-enabled at the end whatever notifyChange was, so later user clicks are handled.
        listenersEnabled=true;
    }
    
    public List getEnvironmentVariables()
    {
        // Returns a copy, so callers cannot change the list behind the table.
        return new LinkedList(environmentVariables);
    }
    
    public boolean getAppendEnvironment()
    {
        return appendEnvironment;
    }
    
    public void setEnvironmentVariables(List list)
    {
        init(list,appendEnvironment);
        // Must follow init, because init clears modified.
        modified=true;
    }
    
    public void setAppendEnvironment(boolean b)
    {
        // init cannot change only the flag, so the table is rebuilt from the current list.
        // modified is set afterwards because init clears it.
        init(environmentVariables,b);
        modified=true;
    }
}
