/*
 * Exports the model through the controller's fileExport; it does not react to selection changes,
 * so it stays enabled.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

public class ExportModelAction extends ModelAction
{
	public ExportModelAction(HierarchicalController hc)
	{
		super( hc, "Export model", "icons/lc_exportto.png", "Export the Syntree model");
	}
	
	public void actionPerformed()
	{
		hc.fileExport();
	}
}
