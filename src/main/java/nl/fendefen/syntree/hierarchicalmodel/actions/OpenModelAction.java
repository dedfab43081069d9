/*
 * Opens a saved model through the controller on Ctrl+O.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.mainview.UIUtilities;

public class OpenModelAction extends ModelAction
{
    public OpenModelAction(HierarchicalController hc)
    {
        super(hc, "Open model", "icons/lc_open.png","Open a Syntree model  (Ctrl + O)", "control O");
    }

    public void actionPerformed()
    {
    	// Any exception from fileOpen is caught here and passed to handleException together with
    	// the current model, because this code runs inside an invokeLater task.
    	try
		{
			hc.fileOpen();
		} catch (Exception e1)
		{
			UIUtilities.handleException( e1, null, hc.getModel() );
		} 
    }
}
