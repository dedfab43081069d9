/*
 * Toggles the selected branch between a line and a triangle, and mirrors that shape in the
 * action's selected state.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalBranch;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class BranchShapeAction extends ModelAction implements Observer
{
	public BranchShapeAction(HierarchicalController hc)
    {
        super(hc, "Change branch shape", "icons/branch_triangle.png", "Switch between line and triangle");
    }
	
	public void actionPerformed()
    {
        hc.switchBranchShape();
    }
	
	/**
	 * SELECTED_KEY makes bound toggle buttons appear pressed while the first selected branch is a
	 * triangle. With no branch selected, the last value is kept.
	 */
	public void update(Observable obs, Object obj)
	{
		HierarchicalBranch branch = hc.getFirstSelectedBranch();		
		setEnabled( branch != null );
		
		if (branch != null)
		{
			putValue( Action.SELECTED_KEY, branch.isTriangle() );
		}
	}
}
