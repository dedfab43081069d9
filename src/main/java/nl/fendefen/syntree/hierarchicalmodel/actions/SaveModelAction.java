/*
 * Saves the model on Ctrl+S by calling fileSave with false, the counterpart of the save-as
 * action's true.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class SaveModelAction extends ModelAction
{
    public SaveModelAction(HierarchicalController hc)
    {
        super(hc, "Save", "icons/lc_save.png", "Save the Syntree model  (Ctrl + S)", "control S");
    }
	
	public void actionPerformed()
	{
		hc.fileSave(false);
	}
}
