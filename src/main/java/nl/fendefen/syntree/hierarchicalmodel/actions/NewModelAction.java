/*
 * Opens a new window with a new model on Ctrl+N.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.awt.event.ActionEvent;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class NewModelAction extends ModelAction
{
    public NewModelAction(HierarchicalController hc)
    {
        super(hc, "New model", "icons/lc_newdoc.png", "Open a new window with a new model  (Ctrl + N)", "control N");
    }

    /**
     * Overriding the event handler runs fileNew at once instead of through invokeLater, which is
     * why the no-argument version below is left empty.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
    	hc.fileNew();
    }
    
    @Override
    void actionPerformed() {}
}
