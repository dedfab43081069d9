/*
 * Handles key presses in the tree view by moving the selection, opening the label editor or
 * cancelling the current activity. Each press is forwarded to the controller's invokeLater and
 * handled there. A fixed key sequence is tracked across presses and opens the about dialog once
 * completed. It is checked before the setting test, so it still works when the other shortcuts are
 * switched off.
 */
package nl.fendefen.syntree.treediagram;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

import org.apache.batik.swing.gvt.InteractorAdapter;

public class KeyListener extends InteractorAdapter {
	private HierarchicalController control;
	private TreeView tv;
	
	//key sequence that opens the about dialog
		private int[] theCode = {KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT,
				KeyEvent.VK_RIGHT, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_B, KeyEvent.VK_A, KeyEvent.VK_ENTER,};
		private int idx = 0;
	
	

	public KeyListener(TreeView tv) {
		this.tv = tv;
		control = tv.getController();
	}

	private void keyPresse(KeyEvent event) {
		boolean markRect = false;
		
		
		// idx counts how many keys of the sequence have matched in a row; any mismatch sets it
		// back to zero.
		if(theCode[idx] == event.getKeyCode()){
			idx++;
		}else{
			idx=0;
		}
		if(idx == theCode.length){
			control.about();
			idx=0;
			return;
		}
		if(!Settings.TREEVIEW_KEYLISTENER) return;
		
		
		
		//ignore keys while the first mouse button is held down
		if((event.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) > 0) return;
		if(event.isControlDown()) return;
		
		switch (event.getKeyCode()) {
		case KeyEvent.VK_UP:
			// Shift widens the move: Shift+Up selects the supertree and Shift+Down the subtree
			// instead of a neighbouring node.
			if (event.isShiftDown()){
				control.selectSupertree();
			}else{
				control.selectAbove();
			}
			break;
		case KeyEvent.VK_DOWN:
			if (event.isShiftDown()){
				control.selectSubtree();
			}else{
				control.selectBelow();
			}
			break;
		case KeyEvent.VK_LEFT:
			control.selectLeft();
			break;
		case KeyEvent.VK_RIGHT:
			control.selectRight();
			break;
		case KeyEvent.VK_ENTER:
			tv.getControl().editLabel();
			break;
		case KeyEvent.VK_ESCAPE:
			tv.cancelActivity();
			break;
		default:
			break;
		}
	}

	public boolean endInteraction() {
		return true;
	}

	public void keyPressed(final KeyEvent event) {
		control.invokeLater(new Runnable() {
			@Override
			public void run() {
				keyPresse(event);
			}
		});

	}

	@Override
	public void keyReleased(KeyEvent ke) {

	}

	@Override
	public void keyTyped(KeyEvent ke) {
	}

	public boolean startInteraction(InputEvent ie) {
		// Only key events make this interactor active.
		return ie instanceof KeyEvent;
	}
}
