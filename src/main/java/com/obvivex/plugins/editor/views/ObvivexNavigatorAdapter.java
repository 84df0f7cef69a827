/*
 * Hooks an element can supply through getAdapter so the navigator delegates its context menu, key
 * presses and opens to it.
 */
package com.obvivex.plugins.editor.views;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.swt.events.KeyEvent;

public interface ObvivexNavigatorAdapter
{
	void fillContextMenu(IMenuManager mgr, IStructuredSelection sel);
	boolean handleKeyPressed(KeyEvent evt, IStructuredSelection sel);
    /**
     * True means the open is handled and the default action is skipped.
     */
    boolean handleOpen(OpenEvent evt, IStructuredSelection sel);
}
