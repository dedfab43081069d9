/*
 * Cuts the selected object(s) through the controller on Ctrl+X, and is enabled only while
 * something is selected.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.util.Observable;
import java.util.Observer;

import javax.swing.KeyStroke;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class CutAction extends ModelAction implements Observer
{
	public CutAction(HierarchicalController hc)
    {
        super(hc, "Cut Object(s)", "icons/lc_cut.png", "Cut the selected object(s)");
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("control X"));
    }

    public void actionPerformed()
    {
        // This does not run straight from the event; ModelAction wraps the event handler and runs
        // it through the controller's invokeLater.
        hc.cutObjects();
    }
    
	public void update(Observable obs, Object arg)
	{		
		//Only enable this option when an object is selected.
		setEnabled( hc.getFirstSelectedObject() != null );
	}    
}
