/*
 * Opens the About display through the controller; it does not override update, so selection
 * changes never disable it.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class AboutAction extends ModelAction
{
	public AboutAction(HierarchicalController hc)
	{
		super( hc, "About", "icons/syntree-new-new.png", "About Syntree");
	}
	
	public void actionPerformed()
    {
        hc.about();
    }
}
