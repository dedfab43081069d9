/*
 * Builds a menu with one selectable item per branch type, each backed by a VisAction that observes
 * the TreeView's model. Choosing an item schedules a write of tv-branch-type through the view's
 * controller. On each model notification every action re-reads the setting, sets the menu icon to
 * that type's icon and marks itself selected only when its own type matches.
 */
package nl.fendefen.syntree.mainview.components;

import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.JMenu;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.treediagram.TreeView;

public class VisMenu extends JMenu {
	
	private Object     getSetting(String key)                    { return tv.getSetting(key); }
	private void       setSetting(String key, Serializable val)  { tv.setSetting (key, val);  }
	
	private TreeView tv;
	private class VisAction extends AbstractAction implements Observer {
		private TreeView         tv;
	    private Settings.BranchType  bt;
		
		public VisAction(TreeView tv, Settings.BranchType bt) {
			super ();
			this.tv = tv;
		    this.bt = bt;
			putValue(NAME, bt.title());
		    putValue(LARGE_ICON_KEY, UIIcons.addImageIcon(bt.icon()));
		    putValue(SMALL_ICON, UIIcons.addImageIcon(bt.icon()));
		    putValue("ActionSupport-choosable", true);
		    putValue(SELECTED_KEY, getSetting("tv-branch-type").equals(this.bt));
		    // Error is thrown when the view or its model is null, so the action is never
		    // registered without a model to observe.
		    if (this.tv == null)
		    	throw new Error("this.tv");
		    if (this.tv.getModel() == null)
		    	throw new Error("this.tv.getModel()");
		    this.tv.getModel().addObserver(this);
		}
		
		public void actionPerformed (ActionEvent ae) {
			tv.getController().invokeLater(new Runnable() {
				public void run() {
					setSetting("tv-branch-type", bt);
				}
			});
		}
		
		/**
		 * Every action sets the same shared menu icon from the current type, so the result is
		 * identical whichever action runs last.
		 */
		public void update (Observable obs, Object arg) {
			Settings.BranchType bt = (Settings.BranchType)getSetting("tv-branch-type");
			VisMenu.this.setIcon(UIIcons.addImageIcon(bt.icon()));
			putValue(SELECTED_KEY, bt.equals(this.bt));
		}
		
	}
	
	public VisMenu (TreeView tv) {
		this.tv = tv;
		setText("");
		setIcon(UIIcons.addImageIcon(((Settings.BranchType)this.tv.getSetting("tv-branch-type")).icon()));
		for(Settings.BranchType bt : Settings.BranchType.values())
			add(ActionSupport.makeMenuItem(new VisAction(this.tv, bt)));
	}

}
