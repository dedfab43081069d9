package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import javax.swing.undo.AbstractUndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.annotations.Line;

/**
 * Undoable edits for line curvature changes.
 */
public class CurvEdit extends AbstractUndoableEdit {
	/** The line that must be changed. */
	private Line line;

	/** The original curvature. */
	private int oldCurv;

	/** The new curvature. */
	private int nwCurv;

	/**
	 * Creates a new CurvEdit.
	 * 
	 * @param line
	 *            The line that was or must be changed.
	 * @param oldCurv
	 *            The original curvature.
	 * @param nwCurv
	 *            The current curvature.
	 */
	public CurvEdit(Line line, int oldCurv, int nwCurv) {
		// Both curvatures are stored exactly as given and the line is never read here. The caller
		// must pass the values from before and after the change.
		this.line = line;
		this.nwCurv = nwCurv;
		this.oldCurv = oldCurv;
	}

	/**
	 * Undo the change that was made, giving the line its old curvature back.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#undo()
	 */
	public void undo() {
		super.undo();
		// Undo and redo each set an absolute value rather than a difference, so applying either
		// one again gives the same result.
		this.line.setCurving(oldCurv);
	}

	/**
	 * Redo the change that was undone.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#redo()
	 */
	public void redo() {
		super.redo();
		this.line.setCurving(nwCurv);
	}
}
