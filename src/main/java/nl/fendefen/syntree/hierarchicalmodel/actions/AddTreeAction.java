/*
 * Adds a new, separate tree to the model through the controller. It does not override update, so
 * it stays enabled whatever is selected.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import javax.swing.KeyStroke;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class AddTreeAction extends ModelAction
{
	public AddTreeAction(HierarchicalController hc)
    {
        super(hc, "Add tree", "icons/tree_new.png", "Add a new tree  (Alt + N)");
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("alt N"));
    }
	
	public void actionPerformed()
    {
        hc.addTree();
    }
}
