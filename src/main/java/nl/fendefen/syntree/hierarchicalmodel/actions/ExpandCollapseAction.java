/*
 * Expands or collapses the selected nodes through the controller on Alt+E, and is enabled only
 * while a node is selected.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.util.Observable;
import java.util.Observer;

import javax.swing.KeyStroke;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class ExpandCollapseAction extends ModelAction implements Observer
{
	public ExpandCollapseAction(HierarchicalController hc)
	{
		super( hc, "Expand/Collapse node", "icons/tree_exp_col.png", "Expand/collapse node (Alt + E)" );
		putValue( ACCELERATOR_KEY, KeyStroke.getKeyStroke( "alt E" ) );
		// Stores a custom boolean under its own key in the action's value map; standard Swing
		// components do not read this key.
		putValue( "ActionSupport-togglable", true );
	}

	public void actionPerformed()
	{
		hc.expandCollapseNodes();
	}

	public void update( Observable obs, Object arg )
	{
		this.setEnabled( hc.getFirstSelectedNode() != null );
	}
}
