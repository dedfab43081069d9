/*
 * Wraps a BracketView in a scroll pane with both scrollbars always shown, and adds two menus, a
 * hide button and zoom controls. Hiding swaps this pane in its parent split pane for a button, and
 * that button's action swaps the pane back. Zoom requests go straight to the view.
 */
package nl.fendefen.syntree.bracketstructure;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import nl.fendefen.syntree.mainview.ViewPane;
import nl.fendefen.syntree.mainview.components.ActionSupport;
import nl.fendefen.syntree.mainview.components.BracketMenu;
import nl.fendefen.syntree.mainview.components.UIIcons;
import nl.fendefen.syntree.mainview.menus.ParentMenu;

/**
 * Bracket view pane.
 * 
 *
 */
public class BracketPane extends ViewPane {
	private static final long serialVersionUID = 1L;
	private BracketView bv;
	private JLabel errorImage;
	private JLabel errorLabel;
	
	/**
	 * Action for hiding the view
	 */
	private class HideViewAction extends AbstractAction {
		public HideViewAction() {
			putValue(LARGE_ICON_KEY, UIIcons.addImageIcon("icons/arrow_down_double.png")); 
			putValue("ActionSupport-togglable", true);
			putValue(SHORT_DESCRIPTION, "Temporarily hide the bracketview");
			setEnabled(true);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The pane must sit directly inside a JSplitPane when this runs, or the cast fails.
			JSplitPane splitPane = (JSplitPane) getParent();
			splitPane.remove(BracketPane.this);

			AbstractButton button = ActionSupport.makeButton(new ShowViewAction(splitPane));
			splitPane.add(button,JSplitPane.BOTTOM);
			// A weight of 1.0 gives all extra space to the top side. Disabling the split pane
			// keeps the divider fixed while only the button is shown.
			splitPane.setResizeWeight(1.0);
			splitPane.setEnabled(false);
		}
	}

	/**
	 * Action for showing the bracket view on the bottom of the screen again
	 */
	private class ShowViewAction extends AbstractAction {
		/**
		 * The split pane to restore into is captured at hide time, because this pane is no longer
		 * its child once hidden.
		 */
		JSplitPane splitPane = null;
		public ShowViewAction(JSplitPane splitPane) {
			this.splitPane = splitPane;
			putValue(LARGE_ICON_KEY, UIIcons.addImageIcon("icons/arrow_up_double.png")); 
			putValue("ActionSupport-togglable", true);
			putValue(SHORT_DESCRIPTION, "Show the bracketview again");
			setEnabled(true);
		}

		@Override
		public void actionPerformed(ActionEvent e) {													
			// Removes the child at index 2 before the pane takes the bottom slot again. The weight
			// of 0.75 then gives the top side three quarters of any extra space.
			splitPane.remove(2);
			splitPane.add(BracketPane.this,JSplitPane.BOTTOM);
			splitPane.setEnabled(true);
			splitPane.setResizeWeight(0.75);
		}
	}
	
	private class ParentSubAction extends AbstractAction implements Observer {
		private BracketView bv;
		
		public ParentSubAction(BracketView bv) {
			this.bv = bv;
			putValue(LARGE_ICON_KEY, 			UIIcons.addImageIcon("icons/style_subscript.png"));
			putValue("ActionSupport-togglable", 		true);
			// Observing the view's model keeps the icon and selected state in step when the
			// setting changes elsewhere. The direct call below sets them once at creation.
			bv.getModel().addObserver(this);
			update(null,null);
		}
		
		public void actionPerformed(ActionEvent ae) {
			// Only the stored flag is flipped here; the icon and selected state are refreshed by
			// update.
			boolean sel = (Boolean)bv.getSetting("bv-bracket-parent-subscript");
			bv.setSetting("bv-bracket-parent-subscript", !sel);
		}

		public void update(Observable obs, Object arg) {
			boolean sel = (Boolean)bv.getSetting("bv-bracket-parent-subscript");
			if(sel) {
				putValue(LARGE_ICON_KEY, 		UIIcons.addImageIcon("icons/style_subscript.png"));
			} else {
				putValue(LARGE_ICON_KEY, 		UIIcons.addImageIcon("icons/style_normalscript.png"));
			}
			putValue(SELECTED_KEY, 					sel);
		}
	}
	
	/**
	 * Creates a new bracketview pane which contains
	 * a scrollable BracketView, menu bar and button.
	 * 
	 * @param bview
	 */
	public BracketPane(BracketView bview) {
		super(new JScrollPane(bview,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS), "[view: bracket structure]");
		this.bv = bview;
				
		this.bv.setBracketPane(this);
		
		// Keeps the current width and asks for a height of 200 pixels.
		this.setPreferredSize(new Dimension(this.getSize().width, 200));
		
		this.addMenu(new ParentMenu(this.bv));
		this.addMenu(new BracketMenu(this.bv));
		
		this.addButton(ActionSupport.makeButton(new HideViewAction()));		
	}


	@Override
	public void zoomIn() {
		bv.zoomIn();		
	}


	@Override
	public void zoomOut() {
		bv.zoomOut();		
	}


	@Override
	public void zoomRestore() {
		bv.zoomReset();
	}
}
