/*
 * Rearranges the selected nodes with respect to their siblings through the controller.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.util.Observable;
import java.util.Observer;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class PendleAction extends ModelAction implements Observer
{
	public PendleAction(HierarchicalController hc)
    {
        // A null icon makes ModelAction skip LARGE_ICON_KEY, so this action carries no large icon.
        super(hc, "Pendulum", null, "Rearrange with respect to siblings");
    }

    public void actionPerformed()
    {
        hc.pendleNodes();
    }
    
	public void update(Observable obs, Object arg)
	{		
		//Only enable this option when a node is selected.
		setEnabled( hc.getFirstSelectedNode() != null );
	}
}
