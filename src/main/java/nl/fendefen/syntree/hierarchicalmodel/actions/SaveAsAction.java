/*
 * Saves the model on Ctrl+Shift+S by passing true to fileSave, where the plain save action passes
 * false.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class SaveAsAction extends ModelAction
{
	public SaveAsAction(HierarchicalController hc)
	{
		super(hc, "Save as", "icons/lc_saveas.png", "Save the Syntree model in a different file  (Ctrl + Shift + S)", "control shift S");
	}
	
    public void actionPerformed()
    {
		hc.fileSave(true);
    }
}
