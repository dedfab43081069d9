/*
 * Builds the "Format" menu from the shared actions in FormatActions: text style items, symbol
 * insertion and three alignment items, each wrapped in a plain JMenuItem. Only the alignment
 * actions are then registered as observers of the controller's model.
 */
package nl.fendefen.syntree.mainview.menus;

import java.util.Observer;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.mainview.components.FormatActions;

/**
 * A menu with formatting actions.
 * 
 */
public class FormatMenu extends JMenu {
	
	/**
	 * Constructs the menu.
	 */
	public FormatMenu(HierarchicalController hc) {
		super("Format");
		
		add(new JMenuItem(FormatActions.getBoldAction()));
		add(new JMenuItem(FormatActions.getItalicAction()));
		add(new JMenuItem(FormatActions.getUnderlineAction()));
		add(new JMenuItem(FormatActions.getStrikethroughAction()));
		add(new JMenuItem(FormatActions.getSubscriptAction()));
		add(new JMenuItem(FormatActions.getSuperscriptAction()));
		add(new JMenuItem(FormatActions.getSmallCapsAction()));
		add(new JMenuItem(FormatActions.getInsertSymbolAction()));
		add(new JMenuItem(FormatActions.getAlignLeftAction()));
		add(new JMenuItem(FormatActions.getAlignCenterAction()));
		add(new JMenuItem(FormatActions.getAlignRightAction()));
		
		// The casts need the alignment actions to implement Observer; otherwise construction fails
		// with ClassCastException.
		hc.getModel().addObserver((Observer)FormatActions.getAlignLeftAction());
		hc.getModel().addObserver((Observer)FormatActions.getAlignCenterAction());
		hc.getModel().addObserver((Observer)FormatActions.getAlignRightAction());
	}
	
}
