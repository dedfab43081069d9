/*
 * Adds two children at once to the selected node through the controller, and is enabled only while
 * a node is selected.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.util.Observable;

import javax.swing.KeyStroke;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class AddTwoChildrenAction extends ModelAction
{
	public AddTwoChildrenAction(HierarchicalController hc)
    {
        super(hc, "Add two children", "icons/tree_add_nodes.png", "Add two children to the selected node (Alt + T)");
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("alt T"));
    }
	
	public void actionPerformed()
    {
        hc.addTwoChildren();
    }
	
	/**
	 * Overrides ModelAction's empty update; it runs on each selection change and once during
	 * construction.
	 */
	public void update(Observable obs, Object arg)
	{
		setEnabled( hc.getFirstSelectedNode() != null );
	}
    
}
