/*
 * Builds the "File" menu with a plain JMenuItem for each of the controller's file actions, in the
 * order returned.
 */
package nl.fendefen.syntree.mainview.menus;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

/**
 * A menu with file actions.
 * 
 */
public class FileMenu extends JMenu {
	
	/**
	 * Constructs the menu.
	 */
	public FileMenu(HierarchicalController hc) {
		super("File");
		for(Action act : hc.getFileActions()) {
			add(new JMenuItem(act));
		}
	}
	
}
