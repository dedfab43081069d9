/*
 * Builds the "Annotations" menu with one item per annotation action group from the tree view's
 * control, in the order the control returns them.
 */
package nl.fendefen.syntree.mainview.menus;

import javax.swing.JMenu;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.mainview.components.ActionGroup;
import nl.fendefen.syntree.mainview.components.ActionSupport;
import nl.fendefen.syntree.treediagram.TreeView;

/**
 * A menu with annotation options.
 * 
 */
public class AnnotationMenu extends JMenu {
	
	/**
	 * Constructs the menu.
	 */
	public AnnotationMenu(HierarchicalController hc, TreeView tv) {
		super("Annotations");
		// Each entry is an ActionGroup, so the item is built by ActionSupport.makeMenuItem.
		for(ActionGroup act : tv.getControl().getAnnotationActions()) {
			add(ActionSupport.makeMenuItem(act));
		}
	}
	
}
