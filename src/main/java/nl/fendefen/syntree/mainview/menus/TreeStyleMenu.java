/*
 * Builds the "Tree style" menu in two parts: first one item per tree-style action group from the
 * tree view's control, made through ActionSupport.makeMenuItem, then a plain JMenuItem for each of
 * the controller's style actions.
 */
package nl.fendefen.syntree.mainview.menus;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.mainview.components.ActionGroup;
import nl.fendefen.syntree.mainview.components.ActionSupport;
import nl.fendefen.syntree.treediagram.TreeView;

/**
 * A menu with style options.
 * 
 */
public class TreeStyleMenu extends JMenu {
	
	/**
	 * Constructs the menu.
	 */
	public TreeStyleMenu(HierarchicalController hc, TreeView tv) {
		super("Tree style");
		for(ActionGroup act : tv.getControl().getTreeStyleActions()) {
			add(ActionSupport.makeMenuItem(act));
		}
		for(Action act : hc.getStyleActions()) {
			add(new JMenuItem(act));
		}
	}
}
