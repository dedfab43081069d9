package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.util.Observable;

import javax.swing.KeyStroke;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.mainview.components.UIIcons;

/**
 * Adds a right sibling, or a parent when the node is a root; passes false, and the left-hand
 * variant passes true.
 */
public class AddParentRightChildAction extends ModelAction
{
	public AddParentRightChildAction(HierarchicalController hc)
	{
		super(hc, "Add right sibling", "icons/tree_add_parent_right.png",
				"Add a sibling to the right of the selected node, adds a parent when the selected node is a root  (Alt + R)");
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("alt R"));
	}

	public void actionPerformed()
	{
		hc.addSibling( false );
	}

	/**
	 * The icon follows only the first selected node; with no selection it keeps its last value.
	 */
	@Override
	public void update(Observable obs, Object arg)
	{
		HierarchicalNode node = hc.getFirstSelectedNode();
		setEnabled( node != null );
		
		if( node != null )
		{
			if (node.isRoot())
			{
				// The selected node is a root, so this button adds a parent.
				putValue( LARGE_ICON_KEY, UIIcons.addImageIcon( "icons/tree_add_parent_right.png" ) );
			}
			else
			{
				// The selected node is not a root, so this button adds a sibling.
				putValue( LARGE_ICON_KEY, UIIcons.addImageIcon( "icons/tree_add_sibling_right.png" ) );
			}
		}
	}
}
