package com.obvivex.plugins.editor.debug.util;

import com.veryant.debugger.protocol.TreeElementDisplay;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

/**
 * Utility class used to display group of variables (treated as a tree)
 * when a hover is started on a group variable in the source code
 */
public class TreeElementDisplayEx
{

	/** The list that represents the group variable */
	private List<TreeElementDisplayEx> children = new ArrayList<TreeElementDisplayEx> ();
	
	/** Variable name */
    private String name;
    
    /** Variable value */
    private String value;

    public TreeElementDisplayEx()
    {
        super();
    }
    
    /** Create the tree with the given name and value */
    public TreeElementDisplayEx(String name, String value)
    {
        this.name = name;
        this.value = value;
    }
    
    /** 
     * Create a tree that represents the group variable
     * @param treeValues - the variables group with all the children nodes 
     */
    public TreeElementDisplayEx(List treeValues)
    {
        this(treeValues.size() > 0 ? ((TreeElementDisplay) treeValues.get(0)).getName():"", null);
        if (treeValues.size() > 0) buildTree(treeValues);
    }
    
    public List<TreeElementDisplayEx> getChildren()
    {
        return children;
    }
    
    /**
     * Build the tree with all the children nodes from the group of variables
     * @param treeValues - the variables group with all the children nodes
     */
    private void buildTree(List treeValues)
    {
    	TreeElementDisplay ted = null;
    	ListIterator lit = treeValues.listIterator ();
    	while (lit.hasNext ())
    	{
	    	ted = (TreeElementDisplay) lit.next ();
	    	buildNode (lit, this, ted);
    	}
    }

	/**
	 * Build a tree node.
	 * Elements with the same id as the first one are added to the parent,
	 * the others are added to the last node seen with their parent id.
	 * @param tdel - the group of variables with all the children nodes
	 * @param parent - the node to which the created top-level nodes are added
	 * @param tedfirst - the first element of the group
	 */
    private void buildNode(ListIterator tdel, TreeElementDisplayEx parent, TreeElementDisplay tedfirst)
    {
    	TreeElementDisplay ted = null;
    	TreeElementDisplayEx node = null;
    	TreeElementDisplayEx parentNode = null;
    	Hashtable<Integer, TreeElementDisplayEx> nodes = new Hashtable<Integer, TreeElementDisplayEx> ();
    	
    	node = new TreeElementDisplayEx (tedfirst.getName (), tedfirst.getValue ());
    	parent.getChildren ().add (node);
    	nodes.put (new Integer (tedfirst.getId ()), node);

    	while (tdel.hasNext ())
    	{
        	ted = (TreeElementDisplay) tdel.next ();
        	node = new TreeElementDisplayEx (ted.getName (), ted.getValue ());
        	// Elements sharing the first element's id are siblings at top level, not children.
        	if (ted.getId () == tedfirst.getId ()) parent.getChildren ().add (node);
        	else if ((parentNode = nodes.get (new Integer (ted.getParentId ()))) != null)
        		parentNode.getChildren ().add (node);

        	if (nodes.containsKey (new Integer (ted.getId ()))) nodes.remove (new Integer (ted.getId ()));
        	nodes.put (new Integer (ted.getId ()), node);
    	}
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getValue()
    {
        return value;
    }
    
    public String toString()
    {
        return "" + getName();
    }
}
