package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import javax.swing.undo.AbstractUndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.annotations.Position;

/**
 * Tie the undomanager into the point creation.
 */
public class PntEdit extends AbstractUndoableEdit {
	/** Point with which to do this work. */
	private Position.Pnt point;

	/** Copy of old anchor, target and position. */
	private Position.Pnt oldCopy;

	/** Copy of new anchor, target and position. */
	private Position.Pnt newCopy;

	/**
	 * Construct a new PntEdit for a specific point.
	 * 
	 * @param point
	 *            The point that was created.
	 * @param oldCopy
	 *            The old template for this point, when undoing.
	 */
	public PntEdit(Position.Pnt point, Position.Pnt oldCopy) {
		this.point = point;
		this.oldCopy = oldCopy;
	}

	/**
	 * Revert to the old values of the point.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#undo()
	 */
	public void undo() {
		System.out.println("undoing PNT edit");
		super.undo();
		// The current state is copied at undo time, not at construction. Redo can rely on newCopy
		// being set because super.redo() throws unless an undo came first.
		newCopy = point.createCopy();
		point.anchor(oldCopy.anchor());
		point.target(oldCopy.target());
		// The coordinates are restored together with the anchor and target.
		point.x = oldCopy.x;
		point.y = oldCopy.y;
	}

	/**
	 * Set the point back to the new values.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#redo()
	 */
	public void redo() {
		super.redo();
		point.anchor(newCopy.anchor());
		point.target(newCopy.target());
		point.setIncomplete();
	}
}
