package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import javax.swing.undo.AbstractUndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.nodecontent.DocumentContent;

/**
 * An edit to undo or redo label difference.
 */
public class LabelEdit extends AbstractUndoableEdit {

	/** The content to replace. */
	private DocumentContent tgt;

	/** The new content for the target. */
	private DocumentContent nw;

	/** The content to set when undoing. */
	private DocumentContent old;

	/**
	 * Construct a new real label edit.
	 * 
	 * @param tgt
	 *            The target that has been changed and needs to be changed back
	 *            or again.
	 * @param old
	 *            The old content, for when this needs to be undone.
	 */
	public LabelEdit(DocumentContent tgt, DocumentContent old) {
		this.tgt = tgt;
		this.old = old;
		// The new content is copied when the edit is built. The edit must therefore be made after
		// the label change, and later changes to the target do not alter what redo restores.
		nw = this.tgt.createCopy();
	}

	/**
	 * Replace the target with the old value.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#undo()
	 */
	public void undo() {
		super.undo();
		// The whole saved content, from offset 0 to its length, is copied into the target.
		this.tgt.copyContent(old, 0, old.getLength());
	}

	/**
	 * Replace the target with the new value again.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#redo()
	 */
	public void redo() {
		super.redo();
		this.tgt.copyContent(nw, 0, nw.getLength());
	}
}
