/*
 * Starts a bug report through the controller's bugOut; the inherited update does nothing, so it
 * stays enabled.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class BugOutAction extends ModelAction
{
	public BugOutAction(HierarchicalController hc)
    {
        super(hc, "Bug out", "icons/icon-warning.png", "File a bug report");
    }

    public void actionPerformed()
    {
        hc.bugOut();
    }
}
