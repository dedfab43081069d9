/*
 * Adds a child to the selected node(s) just as the plain add-child action does, but its branch is
 * drawn as a triangle.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.util.Observable;
import java.util.Observer;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class AddChildTriangleAction extends ModelAction implements Observer
{
	public AddChildTriangleAction(HierarchicalController hc)
    {
        super(hc, "Add child with triangle branch", "icons/tree_add_node_triangle.png", "Add child to the selected node(s) with triangle(s) as branch(es)");
    }
	
	public void actionPerformed()
    {
        // Passing true selects the triangle branch; the plain add-child action passes false.
        hc.addChild( true );
    }
    
	/**
	 * Enabled only while some node is selected, checked on each selection change.
	 */
	public void update(Observable obs, Object obj)
	{
		this.setEnabled( hc.getFirstSelectedNode() != null );
	}
}
