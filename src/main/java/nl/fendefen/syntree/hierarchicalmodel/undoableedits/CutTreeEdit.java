package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

/**
 * Cut a node: wraps the removal edit and clears the clipboard on undo and
 * redo.
 */
public class CutTreeEdit extends AbstractUndoableEdit {
	/** The controller whose clipboard this is. */
	private HierarchicalController hc;

	/** The removal edit to perform. */
	private UndoableEdit remEdit;

	/**
	 * Construct a new CutTreeEdit.
	 * 
	 * @param hc
	 *            The controller whose clipboard this is.
	 * @param remEdit
	 *            The removal edit associated with this cut, that will remove
	 *            the original node.
	 */
	public CutTreeEdit(HierarchicalController hc, UndoableEdit remEdit) {
		this.hc = hc;
		this.remEdit = remEdit;
	}

	/**
	 * Revert the cut and re-add the original node.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#undo()
	 */
	public void undo() {
		super.undo();
		// The wrapped removal is driven only through this edit. Its own undo state therefore moves
		// in step with this one.
		remEdit.undo();
		// The clipboard is emptied in both directions, so after an undo or a redo nothing from
		// this cut is left to paste.
		hc.clearClipboard();
	}

	/**
	 * Re-cut the node.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#redo()
	 */
	public void redo() {
		super.redo();
		remEdit.redo();
		hc.clearClipboard();
	}
}
