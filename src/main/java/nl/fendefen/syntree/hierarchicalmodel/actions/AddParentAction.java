/*
 * Adds a parent above the selected node through the controller, and keeps both its enabled state
 * and its toolbar icon in step with the current selection.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.util.Observable;

import javax.swing.KeyStroke;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.mainview.components.UIIcons;

public class AddParentAction extends ModelAction
{
	public AddParentAction(HierarchicalController hc)
    {
        super(hc, "Add parent", "icons/tree_add_parent.png", "Add parent to the selected root node(s)  (Alt + P)");
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("alt P"));
    }

    public void actionPerformed()
    {
        hc.addParent();
    }

	@Override
	public void update(Observable obs, Object arg)
	{
		// Runs on every selection change; only the first selected node decides both the enabled
		// state and the icon.
		HierarchicalNode node = hc.getFirstSelectedNode();
		setEnabled( node != null );
		
		// With nothing selected, only the enabled state changes and the icon stays as it was last
		// set.
		if( node != null )
		{
			// Change the icon depending on whether the selected node is a root.
			String icon = (node.isRoot()) ? "icons/tree_add_parent.png" : "icons/tree_add_parent_in.png";
			putValue( LARGE_ICON_KEY, UIIcons.addImageIcon( icon ) );
		}
	}
}
