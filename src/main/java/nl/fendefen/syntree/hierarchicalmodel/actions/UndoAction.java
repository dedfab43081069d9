/*
 * Undoes the last edit through the controller.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.util.Observable;
import java.util.Observer;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class UndoAction extends ModelAction implements Observer
{
	public UndoAction(HierarchicalController hc)
	{
		super( hc, "Undo", "icons/lc_undo.png", "Undo the last action" );
		// Observing the model too means canUndo is checked again after model notifications, not
		// only after selection changes.
		hc.getModel().addObserver( this );
		// The accelerator is read from the key-undo setting.
		putValue(ACCELERATOR_KEY, Settings.get( "key-undo" ));
	}

	public void actionPerformed()
	{
		hc.undo();
	}

	public void update( Observable o, Object arg )
	{
		setEnabled( hc.canUndo() );
	}
}
