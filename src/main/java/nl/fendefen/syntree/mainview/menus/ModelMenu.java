/*
 * Builds the "Model" menu from the controller's model actions, then appends the remove-objects
 * action as the last item.
 */
package nl.fendefen.syntree.mainview.menus;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.actions.RemoveObjectsAction;

/**
 * A menu with model actions.
 * 
 */
public class ModelMenu extends JMenu {
	
	/**
	 * Constructs the menu.
	 */
	public ModelMenu(HierarchicalController hc) {
		super("Model");
		for(Action act : hc.getModelActions()) {
			add(new JMenuItem(act));
		}
		
		// The action is looked up on the controller by its class rather than taken from the model
		// action list.
		Action removeAction = hc.getAction(RemoveObjectsAction.class);
		JMenuItem removeItem = new JMenuItem(removeAction);
		add(removeItem);
	}
	
}
