/*
 * Pastes the clipboard contents onto the selected node on Ctrl+V.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.util.Observable;
import java.util.Observer;

import javax.swing.KeyStroke;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class PasteAction extends ModelAction implements Observer
{
	public PasteAction(HierarchicalController hc)
    {
        super(hc, "Paste onto", "icons/lc_paste.png", "Paste onto the currently selected node");
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("control V"));
    }

    public void actionPerformed()
    {
        hc.pasteOnto();
    }
    
	/**
	 * Enabled by the clipboard contents alone, not by the selection. The state is refreshed only
	 * when the selection manager notifies its observers, and once at construction.
	 */
	public void update(Observable obs, Object arg) 
	{
		if (hc.getClipboard().isEmpty())
		{
			setEnabled( false );
			return;
		}
		
		setEnabled( true );
	}
}
