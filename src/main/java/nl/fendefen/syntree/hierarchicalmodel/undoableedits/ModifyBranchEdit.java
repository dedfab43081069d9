package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import javax.swing.undo.AbstractUndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalBranch;

/**
 * An edit to reverse or redo changes made on a branch.
 */
public class ModifyBranchEdit extends AbstractUndoableEdit {
	/** Building constant for edits on style. */
	public static final int STYLE = 0;

	/** Building constant for edits on shape. */
	public static final int SHAPE = 1;

	/** The branch on which this change has been made. */
	private HierarchicalBranch branch;

	/** The type of change that has been made, so it can be reversed. */
	private int type;

	/**
	 * Creates a new change to a branch.
	 * 
	 * @param branch
	 *            The branch on which the edit has been made.
	 * @param type
	 *            The type of change that was made. This is an int and can be
	 *            STYLE or SHAPE.
	 */
	public ModifyBranchEdit(HierarchicalBranch branch, int type) {
		this.branch = branch;
		this.type = type;
	}

	/**
	 * Reverse the change made.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#undo()
	 */
	public void undo() {
		super.undo();

		// A type other than STYLE or SHAPE falls through to default, so undo and redo then do
		// nothing.
		switch (type) {
		case STYLE:
			branch.switchStyle(2);
			break;

		case SHAPE:
			// Switching the shape is done by the same call in both undo and redo.
			branch.switchShape();
			break;

		default:
			break;
		}
	}

	/**
	 * Redo the change made.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#redo()
	 */
	public void redo() {
		super.redo();

		switch (type) {
		case STYLE:
			branch.switchStyle();
			break;

		case SHAPE:
			branch.switchShape();
			break;

		default:
			break;
		}
	}
}
