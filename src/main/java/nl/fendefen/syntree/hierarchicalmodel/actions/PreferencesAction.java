package nl.fendefen.syntree.hierarchicalmodel.actions;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

/**
 * Always enabled; opens settings through the controller, independent of selection.
 */
public class PreferencesAction extends ModelAction
{
	public PreferencesAction(HierarchicalController hc)
    {
        super(hc, "Preferences", "icons/preferences.png", "View & change application preferences");
    }

    public void actionPerformed()
    {
        hc.showSettings();
    }
}
