/*
 * Builds the tree view's popup menu fresh each time it opens and empties it when it closes, so its
 * entries follow the current selection. Items come in three groups separated by lines: the
 * selected drawables' actions plus the colour action, then annotation actions, then model actions.
 */
package nl.fendefen.syntree.treediagram;

import java.awt.Component;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalObject;
import nl.fendefen.syntree.mainview.components.ActionGroup;
import nl.fendefen.syntree.mainview.components.ActionSupport;
import nl.fendefen.syntree.treediagram.drawables.DrawableObject;

public class TreeMenu extends JPopupMenu implements PopupMenuListener {
	private TreeView tv;
	
	public TreeMenu(TreeView tv){
	
		this.tv = tv;
		addPopupMenuListener(this);
	}
	
	private void clear(){
		removeAll();
	}
	
	/**
	 * Adds the standard tree actions
	 */
	private void defaultTreeActions() {
		add(tv.getControl().getColourAction());
	}

	private void makeMenu(){
		System.out.println("TV mkMenu");
		// Tracks drawable classes already handled, so two selected nodes of the same class add
		// that class's action group once, not twice.
		Vector<Class<? extends DrawableObject>> objsDone = new Vector<Class<? extends DrawableObject>>();
		
		for(HierarchicalObject obj : tv.getController().getSelection()){
			DrawableObject dro = tv.getDrawable(obj);
			if(dro != null && !objsDone.contains(dro.getClass())){
				ActionGroup acts = dro.getActions();
				if(acts != null)
					add(ActionSupport.makeMenuItem(acts));
				objsDone.add(dro.getClass());
			}
		}
		
		defaultTreeActions();
		addSeparator();
		
		for(ActionGroup ag : tv.getControl().getAnnotationActions())
			add(ActionSupport.makeMenuItem(ag));
		
		addSeparator();
			
		for(Action act : tv.getController().getModelActions())
			add(new JMenuItem(act));
	
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent evt) {}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
		// Emptying the menu on close keeps makeMenu from appending a second copy of every item at
		// the next open.
		clear();
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
		makeMenu();
	}
	
	@Override
	public synchronized void show(Component comp, int x, int y){
		super.show(comp, x, y);
	}

}
