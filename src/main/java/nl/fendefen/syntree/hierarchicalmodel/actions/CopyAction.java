/*
 * Copies the selected sub-tree through the controller on Ctrl+C.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.util.Observable;
import java.util.Observer;

import javax.swing.KeyStroke;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class CopyAction extends ModelAction implements Observer
{
	public CopyAction(HierarchicalController hc)
	{
		super( hc, "Copy sub-tree", "icons/lc_copy.png", "Copy the selected sub-tree  (Ctrl + C)");
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("control C"));
	}

	public void actionPerformed()
	{
		hc.copySubtree();
	}

	/**
	 * Checks the first selected object of any kind, not only nodes, to decide whether copying is
	 * possible.
	 */
	public void update(Observable obs, Object arg)
	{
		setEnabled( hc.getFirstSelectedObject() != null );
	}
}
