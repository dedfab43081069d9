/*
 * Adds one child with a plain branch to the selected node(s) through the controller, and is
 * enabled only while a node is selected.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.util.Observable;
import java.util.Observer;

import javax.swing.KeyStroke;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class AddChildAction extends ModelAction implements Observer
{
	public AddChildAction(HierarchicalController hc)
    {
        super(hc, "Add child", "icons/tree_add_node.png", "Add child to the selected node(s)  (Alt + A)");
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("alt A"));
    }
	
	public void actionPerformed()
    {
        hc.addChild( false );
    }
    
	/**
	 * Runs on each selection manager notification and once from the ModelAction constructor, so
	 * the enabled state is right from the start.
	 */
	public void update(Observable obs, Object obj)
	{
		this.setEnabled( hc.getFirstSelectedNode() != null );
	}
}
