/*
 * Builds the "Edit" menu from the controller's edit actions, one item each, made through
 * ActionSupport.makeMenuItem.
 */
package nl.fendefen.syntree.mainview.menus;

import javax.swing.Action;
import javax.swing.JMenu;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.mainview.components.ActionSupport;

/**
 * A menu with edit options.
 * 
 */
public class EditMenu extends JMenu {
	
	/**
	 * Constructs the menu.
	 */
	public EditMenu(HierarchicalController hc) {
		super("Edit");
		for(Action act : hc.getEditActions()) {
			add(ActionSupport.makeMenuItem(act));
		}
	}
	
}
