/*
 * Removes the selected objects on the Delete key. It does not override update, so it stays enabled
 * even with nothing selected.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class RemoveObjectsAction extends ModelAction
{
    public RemoveObjectsAction(HierarchicalController hc)
    {
        super(hc, "Remove Object(s)", "icons/lc_delete.png", "Remove the selected objects  (Del)", "DELETE");
    }

    public void actionPerformed()
    {
        hc.removeObjects();
    }
}
