/*
 * Clears the whole model through the controller, which per its tooltip then starts a new tree. It
 * is enabled regardless of selection.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class ClearModelAction extends ModelAction
{
	public ClearModelAction(HierarchicalController hc)
	{
	    super(hc, "Clear model", "icons/lc_deletemasterpage.png", "Remove everything and create a new tree");
	}
	
    public void actionPerformed()
    {
        hc.clearModel();
    }
}
