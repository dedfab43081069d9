/*
 * Switches the style of the selected branch through the controller. It is enabled only while a
 * branch, not merely a node, is selected.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.util.Observable;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class BranchStyleAction extends ModelAction
{
	public BranchStyleAction(HierarchicalController hc)
    {
		super(hc, "Change branch style", "icons/branchstyle.png", "Change branch style");
    }
	
	public void actionPerformed()
	{
		hc.switchBranchStyle();
	}
	
	public void update(Observable obs, Object arg)
	{
		setEnabled( hc.getFirstSelectedBranch() != null );
	}
}
