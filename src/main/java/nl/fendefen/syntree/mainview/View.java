/*
 * Contract for a view: its Swing component, model, settings prefix, type and numeric id.
 */
package nl.fendefen.syntree.mainview;

import javax.swing.JComponent;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;

public interface View {
	
	public JComponent getComponent();
	
	public HierarchicalModel getModel();
	
	public String settingPrefix();
	
	public Class getType();
	
	public int getId();
}
