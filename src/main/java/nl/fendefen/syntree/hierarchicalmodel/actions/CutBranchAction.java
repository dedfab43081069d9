/*
 * Detaches a sub-tree and pastes it as a new tree, changing its tooltip to say whether the
 * selected branch or the branch above a selected node is cut.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.util.Observable;
import java.util.Observer;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;

public class CutBranchAction extends ModelAction implements Observer
{
	public CutBranchAction(HierarchicalController hc)
    {
        super(hc, "Cut+Paste", "icons/tree_cut_subtree.png", "Cut the selected branch and paste its child as a new tree");
    }

    public void actionPerformed()
    {
        hc.cutBranch();
    }
    
	public void update(Observable obs, Object arg) 
	{
		HierarchicalNode firstSelectedNode = hc.getFirstSelectedNode();

		// A selected branch takes precedence over a selected node, and resets the tooltip in case
		// the node case changed it before.
		if (hc.getFirstSelectedBranch() != null)
		{
			setEnabled( true );
			this.putValue(SHORT_DESCRIPTION, "Cut the selected branch and paste its child as a new tree");
		}
		else if (firstSelectedNode != null && !firstSelectedNode.isRoot())
		{
			setEnabled( true );
			this.putValue(SHORT_DESCRIPTION, "Cut the branch above and paste this node as a new tree");
		}
		else
		{
			// With no branch selected and only a root node or nothing selected, the action is
			// disabled and the tooltip keeps its last text.
			setEnabled( false );
		}		
	}
}
