package com.obvivex.plugins.editor.debug.detailpanes;

import com.obvivex.plugins.editor.debug.ObvivexVariable;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.debug.ui.IDetailPane;
import org.eclipse.debug.ui.IDetailPaneFactory;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Offers the hex dump pane only when the first selected element is a ObvivexVariable; it keeps the
 * last pane it created so it can answer name and description queries.
 */
public class ObvivexTableDetailPaneFactory implements IDetailPaneFactory{
	private ObvivexVariableDetailPane detailPane;
	public Set getDetailPaneTypes(IStructuredSelection selection) {
		HashSet set= new HashSet();
		if(!selection.isEmpty() && selection.getFirstElement() instanceof ObvivexVariable)
			set.add(ObvivexVariableDetailPane.ID);
		return set;
	}
	public String getDefaultDetailPane(IStructuredSelection selection) {
		return ObvivexVariableDetailPane.ID;
	}
	public IDetailPane createDetailPane(String paneID) {
		if(paneID.equals(ObvivexVariableDetailPane.ID)){
			detailPane = new ObvivexVariableDetailPane();
			return detailPane;
		}
		return null;
	}
	public String getDetailPaneName(String paneID) {
		if(paneID.equals(ObvivexVariableDetailPane.ID)){
			// Reads from the most recently created pane, or from a fresh one if
			// createDetailPane has not been called yet.
			return (detailPane != null ? detailPane : new ObvivexVariableDetailPane()).getName();
		}
		return null;

	}
	public String getDetailPaneDescription(String paneID) {
		if(paneID.equals(ObvivexVariableDetailPane.ID)){
			return (detailPane != null ? detailPane : new ObvivexVariableDetailPane()).getDescription();
		}
		return null;
	}

}
