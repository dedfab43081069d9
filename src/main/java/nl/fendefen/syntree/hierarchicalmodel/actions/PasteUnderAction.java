/*
 * Pastes the clipboard trees under the selected node on Ctrl+Shift+V.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.util.Observable;

import javax.swing.KeyStroke;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class PasteUnderAction extends ModelAction
{
	public PasteUnderAction(HierarchicalController hc)
    {
        super(hc, "Paste under", "icons/lc_paste_under.png", "Paste under the selected node");
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("control shift V"));
    }

    public void actionPerformed()
    {
        hc.pasteUnder();
    }
    
	/**
	 * Enabled when the clipboard held by the selection manager has at least one tree, whether or
	 * not a node is selected.
	 */
	public void update(Observable obs, Object arg) 
	{
		setEnabled( !hc.getSelectionManager().getClipboard().getTrees().isEmpty() );		
	}
}
