/*
 * Swaps the selected node with its sibling through the controller.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.util.Observable;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;

public class TwistChildrenAction extends ModelAction
{
	public TwistChildrenAction(HierarchicalController hc)
	{
		super(hc, "Swap siblings", "icons/twist_nodes.png", "Swap siblings");
	}

	public void actionPerformed()
	{
		hc.switchNodes();
	}

	public void update(Observable obs, Object arg)
	{
		HierarchicalNode node = hc.getFirstSelectedNode();

		// Because of the && order, getParent is reached only for a selected non-root node; for
		// example, a node with one sibling enables the action, while an only child does not.
		setEnabled( node != null && !node.isRoot() && node.getParent().getChildren().size() > 1 );
	}
}
