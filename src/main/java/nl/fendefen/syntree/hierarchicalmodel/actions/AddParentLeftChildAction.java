package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.util.Observable;

import javax.swing.KeyStroke;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.mainview.components.UIIcons;

/**
 * Adds a left sibling, or a parent when the node is a root; passes true, and the right-hand
 * variant passes false.
 */
public class AddParentLeftChildAction extends ModelAction
{
	public AddParentLeftChildAction(HierarchicalController hc)
	{
		super(hc, "Add a left sibling", "icons/tree_add_parent_left.png",
					"Add a sibling to the left of the selected node, adds a parent when the selected node is a root  (Alt + L)");
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("alt L"));
	}

	public void actionPerformed()
	{
		hc.addSibling( true );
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
				putValue( LARGE_ICON_KEY, UIIcons.addImageIcon( "icons/tree_add_parent_left.png" ) );
			}
			else
			{
				// The selected node is not a root, so this button adds a sibling.
				putValue( LARGE_ICON_KEY, UIIcons.addImageIcon( "icons/tree_add_sibling_left.png" ) );
			}
		}
	}
}
