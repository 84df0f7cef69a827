/*
 * Base for actions that are both a resource action and a view action delegate. The constructor
 * takes the label text from the shared bundle under the given key prefix. The workbench hands in
 * the proxy action and the view through the two init methods. Both delegate entry points,
 * run(IAction) and runWithEvent, end in the no-argument run() that subclasses supply.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.VresourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.texteditor.ResourceAction;

/**
 * 
 * This class represents that abstract action implmenenting
 * <code>IViewActionDelegate</code> and
 * <code>IActionDelegate2</code>.
 */
public abstract class ObvivexAbstractAction extends ResourceAction implements
        IViewActionDelegate, IActionDelegate2 {

    public static final String rcsid = "$Id: IscobolAbstractAction.java,v 1.6 2008/02/27 14:39:54 devuser Exp $";
    
    /**
     * Set by init(IViewPart); null until the workbench calls it.
     */
    protected IViewPart view;
    /**
     * Workbench action that stands for this delegate, kept by init(IAction); null before that
     * call.
     */
    protected IAction proxy;

    public ObvivexAbstractAction(String prefix, int style) {
        super(VresourceBundle.getBundle(), prefix, style);
    }
    
    public void dispose() {
    }
    
    public void runWithEvent(IAction action, Event e) {
        run();
    }

    public void run(IAction action) {
        run();
    }
    
    public void init(IAction action) {
        this.proxy = action;
    }
    
    public void init(IViewPart view) {
        this.view = view;
    }
    
    public IViewPart getView() {
        return view;
    }
    
    public IAction getProxy() {
        return proxy;
    }
    
    public void selectionChanged(IAction action, ISelection sel) {
    }
    
    
    
}
