/*
 * Offers parent-node formatting options for the bracket view: three mutually matching baseline
 * positions and bold and italic toggles. Each action observes the bracket view's model and
 * re-reads its setting on every notification, so its selected state follows changes made
 * elsewhere. Baseline choices write both flags through the model and then ask the controller to
 * update, while bold and italic write one setting through the view.
 */
package nl.fendefen.syntree.mainview.menus;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.JMenu;

import nl.fendefen.syntree.bracketstructure.BracketView;
import nl.fendefen.syntree.mainview.components.ActionSupport;
import nl.fendefen.syntree.mainview.components.UIIcons;

/**
 * Menu for parent formatting options
 */
public class ParentMenu extends JMenu {

	private BracketView bv;

	/**
	 * Each instance stands for one (sub, sup) pair and reports itself selected only when both
	 * current settings equal that pair, e.g. "Superscript" (false, true) is selected when
	 * bv-parent-sub is false and bv-parent-super is true.
	 */
	private class BaselineAction extends AbstractAction implements Observer {

		private boolean sub;
		private boolean sup;

		public BaselineAction(String title, boolean sub, boolean sup) {
			this.sub = sub;
			this.sup = sup;
			putValue(NAME, title);
			putValue("ActionSupport-choosable", true);
			ParentMenu.this.bv.getModel().addObserver(this);
			// Called once here so the initial selected state matches the current settings.
			this.update(null, null);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Both flags are written each time, so choosing one position clears the other.
			ParentMenu.this.bv.getModel().setSetting("bv-parent-sub", this.sub);
			ParentMenu.this.bv.getModel().setSetting("bv-parent-super", this.sup);
			ParentMenu.this.bv.getController().update(null);
		}

		@Override
		public void update(Observable obj, Object arg) {
			boolean sub = (Boolean)ParentMenu.this.bv.getSetting("bv-parent-sub");
			boolean sup = (Boolean)ParentMenu.this.bv.getSetting("bv-parent-super");
			putValue(SELECTED_KEY, sub == this.sub && sup == this.sup);
		}

	}

	private class BoldAction extends AbstractAction implements Observer {

		public BoldAction() {
			putValue(NAME, "Bold");
			putValue("ActionSupport-togglable", true);
			putValue(SELECTED_KEY, ParentMenu.this.bv.getSetting("bv-parent-bold"));
			ParentMenu.this.bv.getModel().addObserver(this);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Copies the action's current SELECTED_KEY value into the setting; a null value would
			// fail on unboxing.
			ParentMenu.this.bv.setSetting("bv-parent-bold",(boolean)(Boolean) getValue(SELECTED_KEY));
		}

		@Override
		public void update(Observable obs, Object arg) {
			putValue(SELECTED_KEY,ParentMenu.this.bv.getSetting("bv-parent-bold"));
		}

	}

	private class ItalicAction extends AbstractAction implements Observer {

		public ItalicAction() {
			putValue(NAME, "Italic");
			putValue("ActionSupport-togglable", true);
			putValue(SELECTED_KEY, ParentMenu.this.bv.getSetting("bv-parent-italic"));
			ParentMenu.this.bv.getModel().addObserver(this);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			ParentMenu.this.bv.setSetting("bv-parent-italic", (boolean)(Boolean)getValue(SELECTED_KEY));
		}

		@Override
		public void update(Observable obs, Object arg) {
			putValue(SELECTED_KEY, ParentMenu.this.bv.getSetting("bv-parent-italic"));
		}

	}
	
	/**
	 * Constructs the menu.
	 */
	public ParentMenu(BracketView bv) {
		super();
		// Must be set before the actions below are created, because their constructors read bv.
		this.bv = bv;
		
		setIcon(UIIcons.addImageIcon("icons/brackets-parent-sub.png"));
		add(ActionSupport.makeMenuItem(new BaselineAction("Baseline", false, false)));
		add(ActionSupport.makeMenuItem(new BaselineAction("Superscript", false, true)));
		add(ActionSupport.makeMenuItem(new BaselineAction("Subscript", true, false)));
		add(ActionSupport.makeMenuItem(new BoldAction()));
		add(ActionSupport.makeMenuItem(new ItalicAction()));
	}

}
