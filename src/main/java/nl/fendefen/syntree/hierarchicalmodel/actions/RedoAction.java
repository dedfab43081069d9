/*
 * Redoes the last undone edit through the controller.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.util.Observable;
import java.util.Observer;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class RedoAction extends ModelAction implements Observer
{
	public RedoAction( HierarchicalController hc )
	{
		super( hc, "Redo", "icons/lc_redo.png", "Redo the last action" );
		// It also observes the model, so canRedo is checked again on model notifications as well
		// as on selection changes.
		hc.getModel().addObserver( this );
		// The accelerator comes from the key-redo setting, not from a fixed keystroke.
		putValue(ACCELERATOR_KEY, Settings.get( "key-redo" ));
	}

	public void actionPerformed()
	{
		hc.redo();
	}

	public void update( Observable o, Object arg )
	{
		setEnabled( hc.canRedo() );
	}
}
